package kd.fi.pa.arrangement.param.backend;

/**
 * @Description: param of a node action
 */
public class NodeEventParam extends EventParam {

    private String nodeId;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
