package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * The node under a share summary that offers the other share details of its share step; its id is
 * numeric and "relative" is the share summary node.
 */
public class MoreNode extends AbstractNode {
    private Node relative;

    public MoreNode() {
        super(DataReviewNodeTypeEnum.MORE_NODE);
    }

    public Node getRelative() {
        return relative;
    }

    public void setRelative(Node relative) {
        this.relative = relative;
    }
}
