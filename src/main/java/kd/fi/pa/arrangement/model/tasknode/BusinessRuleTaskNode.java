/*
 * A TaskNode of type BUSINESS_RULE that also carries the id of the single business rule to run;
 * the shared node data goes to the TaskNode constructor.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * @Description: business-rule node: runs one business rule for its organizations
 */
public class BusinessRuleTaskNode extends TaskNode {

    private static final long serialVersionUID = 1L;

    private final Long businessRuleId;

    public BusinessRuleTaskNode(String nodeId, String nodeName, String description, Long anaModelId, Set<Long> orgIds,
            Long businessRuleId, boolean endInFail) {
        // The type is fixed here, so a business-rule node cannot be built with another type code.
        super(TaskNodeTypeEnum.BUSINESS_RULE, nodeId, nodeName, description, anaModelId, orgIds, endInFail);
        this.businessRuleId = businessRuleId;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }
}
