/*
 * Holds one step of a rule run as read from a "stepentry" row: its name, plus its type and status
 * codes decoded through their enums. RuleTaskModel builds one for each row.
 */
package kd.fi.pa.arrange.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.ExecutionStatusEnum;

/**
 * @Description: one step of a rule run (a row of the rule's "stepentry" in the node log)
 */
public class RuleStep {

    private final String stepName;
    private final BusinessRuleStepTypeEnum ruleTypeEnum;
    private final ExecutionStatusEnum statusEnum;

    /**
     * All three fields are read once here, so later changes to the row are not seen by this
     * object.
     */
    public RuleStep(DynamicObject step) {
        this.stepName = step.getString("stepname");
        this.ruleTypeEnum = BusinessRuleStepTypeEnum.getEnumByCode(step.getString("steptype"));
        this.statusEnum = ExecutionStatusEnum.getEnumByCode(step.getString("stepstatus"));
    }

    public String getStepName() {
        return stepName;
    }

    public BusinessRuleStepTypeEnum getRuleTypeEnum() {
        return ruleTypeEnum;
    }

    public ExecutionStatusEnum getStatusEnum() {
        return statusEnum;
    }
}
