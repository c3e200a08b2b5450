/*
 * A TaskNode of type RULE_GROUP that also carries the id of the rule group to run; the TaskNode
 * constructor stores everything else.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * @Description: rule-group node: runs the rules of one business plan for its organizations
 */
public class RuleGroupTaskNode extends TaskNode {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the rule group, stored as given, so it is null if the caller passed null.
     */
    private final Long ruleGroupId;

    public RuleGroupTaskNode(String nodeId, String nodeName, String description, Long anaModelId, Set<Long> orgIds,
            Long ruleGroupId, boolean endInFail) {
        super(TaskNodeTypeEnum.RULE_GROUP, nodeId, nodeName, description, anaModelId, orgIds, endInFail);
        this.ruleGroupId = ruleGroupId;
    }

    public Long getRuleGroupId() {
        return ruleGroupId;
    }
}
