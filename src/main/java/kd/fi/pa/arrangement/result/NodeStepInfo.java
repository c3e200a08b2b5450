/*
 * Plain carrier for one step of a rule in a node's detail, with name, type and status filled
 * through setters.
 */
package kd.fi.pa.arrangement.result;

/**
 * @Description: a step of a business rule of a node
 */
public class NodeStepInfo {

    private String stepName;
    /**
     * Type and status are kept as text here, unlike RuleStep, which holds them as enums.
     */
    private String stepType;
    private String stepStatus;

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }
}
