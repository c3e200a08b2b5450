package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * A node of the data trace graph as the custom control draws it: its id, the id of the node it
 * hangs under (none for the root) and its kind (a DataReviewNodeTypeEnum code, sent back as
 * "type" when the node is clicked).
 */
public abstract class AbstractNode {
    private final String type;
    private String id;
    private String parentId;

    protected AbstractNode(DataReviewNodeTypeEnum type) {
        this.type = type.getCode();
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
