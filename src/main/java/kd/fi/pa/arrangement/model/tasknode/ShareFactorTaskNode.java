/*
 * A TaskNode of type SHARE_FACTOR that carries the ids of the share factors to compute and takes
 * no organizations.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * @Description: share-factor node: computes share factors of the model (no organizations)
 */
public class ShareFactorTaskNode extends TaskNode {

    private static final long serialVersionUID = 1L;

    private final Set<Long> shareFactorIds;

    public ShareFactorTaskNode(String nodeId, String nodeName, String description, Long anaModelId,
            Set<Long> shareFactorIds, boolean endInFail) {
        // Null is passed as the organization set, so getOrgIds returns null for this node; code
        // that loops over organizations must check for it.
        super(TaskNodeTypeEnum.SHARE_FACTOR, nodeId, nodeName, description, anaModelId, null, endInFail);
        this.shareFactorIds = shareFactorIds;
    }

    public Set<Long> getShareFactorIds() {
        return shareFactorIds;
    }
}
