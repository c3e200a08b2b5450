/*
 * Plain carrier for one rule in a node's detail: its name, its status as a string and its steps as
 * NodeStepInfo. All fields stay null until set.
 */
package kd.fi.pa.arrangement.result;

import java.util.List;

/**
 * @Description: a business rule of a node and its steps
 */
public class NodeBusinessRuleInfo {

    private String ruleName;
    private String ruleStatus;
    /**
     * Held by reference as passed to the setter; no copy is made.
     */
    private List<NodeStepInfo> stepInfoList;

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleStatus() {
        return ruleStatus;
    }

    public void setRuleStatus(String ruleStatus) {
        this.ruleStatus = ruleStatus;
    }

    public List<NodeStepInfo> getStepInfoList() {
        return stepInfoList;
    }

    public void setStepInfoList(List<NodeStepInfo> stepInfoList) {
        this.stepInfoList = stepInfoList;
    }
}
