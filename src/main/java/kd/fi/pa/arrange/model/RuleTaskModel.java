/*
 * Holds one rule of a node log: the rule name, its status decoded from "rulestatus", and one
 * RuleStep for each "stepentry" row in row order. ProcessNodeLog creates these while reading its
 * "ruleentry".
 */
package kd.fi.pa.arrange.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.ExecutionStatusEnum;

/**
 * @Description: one business rule run by a node, with its steps (a row of the node log's "ruleentry")
 */
public class RuleTaskModel {

    private final String ruleName;
    private final ExecutionStatusEnum ruleStatusEnum;
    private final List<RuleStep> ruleSteps = new ArrayList<>();

    public RuleTaskModel(DynamicObject rule) {
        this.ruleName = rule.getString("rulename");
        this.ruleStatusEnum = ExecutionStatusEnum.getEnumByCode(rule.getString("rulestatus"));
        for (DynamicObject step : rule.getDynamicObjectCollection("stepentry")) {
            ruleSteps.add(new RuleStep(step));
        }
    }

    public String getRuleName() {
        return ruleName;
    }

    public ExecutionStatusEnum getRuleStatusEnum() {
        return ruleStatusEnum;
    }

    /**
     * Returns the live list in stepentry order; a rule with no steps gives an empty list, never
     * null.
     */
    public List<RuleStep> getRuleSteps() {
        return ruleSteps;
    }
}
