/*
 * A TaskNode of type DATA_CHECK that adds the set of check rules to run and a pendingInError flag.
 * The shared node data, including endInFail, is passed to the TaskNode constructor.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * @Description: data-check node: runs check rules for its organizations
 */
public class DataCheckTaskNode extends TaskNode {

    private static final long serialVersionUID = 1L;

    /**
     * The set is kept as given and not copied, so a caller that changes its set also changes this
     * node.
     */
    private final Set<Long> checkRuleIdSet;
    private final boolean pendingInError;

    public DataCheckTaskNode(String nodeId, String nodeName, String description, Long anaModelId, Set<Long> orgIds,
            Set<Long> checkRuleIdSet, boolean pendingInError, boolean endInFail) {
        super(TaskNodeTypeEnum.DATA_CHECK, nodeId, nodeName, description, anaModelId, orgIds, endInFail);
        this.checkRuleIdSet = checkRuleIdSet;
        this.pendingInError = pendingInError;
    }

    public Set<Long> getCheckRuleIdSet() {
        return checkRuleIdSet;
    }

    public boolean isPendingInError() {
        return pendingInError;
    }
}
