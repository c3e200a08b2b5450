package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * A placeholder under a business detail node for the row its step or bill took the value from;
 * "relative" is that source as a business summary node, traced when the placeholder is clicked.
 */
public class SourceNode extends AbstractNode {
    private Node relative;

    public SourceNode() {
        super(DataReviewNodeTypeEnum.SOURCE_NODE);
    }

    public Node getRelative() {
        return relative;
    }

    public void setRelative(Node relative) {
        this.relative = relative;
    }
}
