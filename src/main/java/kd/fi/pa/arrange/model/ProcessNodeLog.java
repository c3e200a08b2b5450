/*
 * Reads a pa_nodelog record into a snapshot object. The node name and process are copied, and the
 * state and type are decoded from their stored codes. Each "ruleentry" row becomes a
 * RuleTaskModel, which reads its own steps, so one constructor call builds the whole rule-and-step
 * tree.
 */
package kd.fi.pa.arrange.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * @Description: execution log of one node of a process instance (a "pa_nodelog" record)
 */
public class ProcessNodeLog {

    private final String nodeName;
    private final String process;
    private final NodeStateEnum nodeStateEnum;
    private final TaskNodeTypeEnum nodeTypeEnum;
    private final List<RuleTaskModel> ruleTaskModels = new ArrayList<>();

    public ProcessNodeLog(DynamicObject nodeLog) {
        this.nodeName = nodeLog.getString("nodename");
        this.process = nodeLog.getString("process");
        // An unrecognised or missing state code leaves nodeStateEnum null, because getEnumByCode
        // returns null for it.
        this.nodeStateEnum = NodeStateEnum.getEnumByCode(nodeLog.getString("nodestate"));
        this.nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(nodeLog.getString("nodetype"));
        for (DynamicObject rule : nodeLog.getDynamicObjectCollection("ruleentry")) {
            ruleTaskModels.add(new RuleTaskModel(rule));
        }
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getProcess() {
        return process;
    }

    public NodeStateEnum getNodeStateEnum() {
        return nodeStateEnum;
    }

    public TaskNodeTypeEnum getNodeTypeEnum() {
        return nodeTypeEnum;
    }

    /**
     * Returns the live list in ruleentry order rather than a copy, so changes made by a caller
     * show in this log.
     */
    public List<RuleTaskModel> getRuleTaskModels() {
        return ruleTaskModels;
    }
}
