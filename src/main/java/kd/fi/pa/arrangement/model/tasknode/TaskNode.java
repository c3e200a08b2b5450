package kd.fi.pa.arrangement.model.tasknode;

import java.io.Serializable;
import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * @Description: one node of a process model, linked to the node that runs after it
 */
public abstract class TaskNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String nodeId;
    private final String nodeType;
    private final String nodeName;
    private final String description;
    private final Long anaModelId;
    private final Set<Long> orgIds;
    private final boolean endInFail;
    private TaskNode next;

    protected TaskNode(TaskNodeTypeEnum type, String nodeId, String nodeName, String description, Long anaModelId,
            Set<Long> orgIds, boolean endInFail) {
        this.nodeType = type.getCode();
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.description = description;
        this.anaModelId = anaModelId;
        this.orgIds = orgIds;
        this.endInFail = endInFail;
    }

    /**
     * @param next the node that runs after this one
     * @return next, to chain further
     */
    public TaskNode then(TaskNode next) {
        this.next = next;
        return next;
    }

    /**
     * @param nodeId a node of the chain, searched from this node
     * @return the node after it, or null when it is the last or not in the chain
     */
    public TaskNode getNodeOfNext(String nodeId) {
        for (TaskNode node = this; node != null; node = node.next) {
            if (node.nodeId.equals(nodeId)) {
                return node.next;
            }
        }
        return null;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getDescription() {
        return description;
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    /**
     * @return the organizations the node runs for (none for a share-factor node)
     */
    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public boolean isEndInFail() {
        return endInFail;
    }
}
