package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * A share detail node shown beside a more node, as the control sends it back ("brothers").
 */
public class SelectedDetailNode extends AbstractNode {
    public SelectedDetailNode() {
        super(DataReviewNodeTypeEnum.NODE);
    }
}
