package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * A data node: a summary row (dataId is the summary id) or a detail row (dataId is the detail id)
 * of an analysis model, seen as of one rule execution log (subExecLogId). Plain summary nodes also
 * carry the parent bill id that bounds their detail rows; parentDataId is the data id of the node
 * this one hangs under. Ids travel as strings, the way the control sends them back.
 */
public class Node extends AbstractNode {
    private String modelId;
    private String dataId;
    private String subExecLogId;
    private String parentBillId;
    private String parentDataId;
    private NodeData data;

    public Node() {
        super(DataReviewNodeTypeEnum.NODE);
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(String subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public String getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(String parentBillId) {
        this.parentBillId = parentBillId;
    }

    public String getParentDataId() {
        return parentDataId;
    }

    public void setParentDataId(String parentDataId) {
        this.parentDataId = parentDataId;
    }

    public NodeData getData() {
        return data;
    }

    public void setData(NodeData data) {
        this.data = data;
    }
}
