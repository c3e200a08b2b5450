/*
 * A TaskNode of type DATA_FETCH whose only extra data is the pendingInError flag; the id, name,
 * model, organizations and endInFail go to the TaskNode constructor.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * @Description: data-fetch node: fetches the model's data for its organizations
 */
public class DataFetchTaskNode extends TaskNode {

    private static final long serialVersionUID = 1L;

    private final boolean pendingInError;

    public DataFetchTaskNode(String nodeId, String nodeName, String description, Long anaModelId, Set<Long> orgIds,
            boolean pendingInError, boolean endInFail) {
        // The node type is fixed to DATA_FETCH here rather than taken from the caller.
        super(TaskNodeTypeEnum.DATA_FETCH, nodeId, nodeName, description, anaModelId, orgIds, endInFail);
        this.pendingInError = pendingInError;
    }

    public boolean isPendingInError() {
        return pendingInError;
    }
}
