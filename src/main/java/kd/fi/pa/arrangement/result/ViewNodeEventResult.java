/*
 * Collects a node's detail for the page. It holds the id, name, status and view key as strings,
 * the progress as an int in the process field, and one NodeBusinessRuleInfo for each rule. Each
 * field is filled by its setter.
 */
package kd.fi.pa.arrangement.result;

import java.util.List;

/**
 * @Description: detail of a node: its rules and their steps, state and progress
 */
public class ViewNodeEventResult {

    private String nodeId;
    private String nodeName;
    /**
     * An int, so it reads 0 until set, while the other fields read null.
     */
    private int process;
    private String status;
    private String viewKey;
    /**
     * Held by reference as set; each entry carries its own step list.
     */
    private List<NodeBusinessRuleInfo> businessRuleInfoList;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getViewKey() {
        return viewKey;
    }

    public void setViewKey(String viewKey) {
        this.viewKey = viewKey;
    }

    public List<NodeBusinessRuleInfo> getBusinessRuleInfoList() {
        return businessRuleInfoList;
    }

    public void setBusinessRuleInfoList(List<NodeBusinessRuleInfo> businessRuleInfoList) {
        this.businessRuleInfoList = businessRuleInfoList;
    }
}
