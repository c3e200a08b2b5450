/*
 * Builds the node detail results shown on the view and turns raw event JSON into ordered action
 * batches. Two builders produce a ViewNodeEventResult of rules and their steps. One reads rule
 * definitions and reports everything as not yet run. The other reads an execution log and copies
 * its states and progress. buildOrderlyEventActions parses a JSON array of {code, data} items into
 * a map from event action to params; ProcessInstance and ProcessNodeDesigner then run that map in
 * its iteration order.
 */
package kd.fi.pa.util.arrangement.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.model.ProcessNodeLog;
import kd.fi.pa.arrange.model.RuleStep;
import kd.fi.pa.arrange.model.RuleTaskModel;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.NodeBusinessRuleInfo;
import kd.fi.pa.arrangement.result.NodeStepInfo;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.ExecutionStatusEnum;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.factory.NodeEventActionFactory;
import kd.fi.pa.util.arrangement.factory.NodeEventParamFactory;

/**
 * @Description: helper
 */
public class ViewNodeActionEventHelper {

    /**
     * @param nodeId node identification
     * @param nodeName node name
     * @param businessRules business rule dynamic object
     * @return ViewNodeEventResult
     */
    public static ViewNodeEventResult buildViewNodeDetailResultNoStatus(String nodeId, String nodeName, DynamicObject[] businessRules) {
        List<NodeBusinessRuleInfo> nodeBusinessRuleInfos = new ArrayList<>(2);
        for (DynamicObject businessRule : businessRules) {
            // Each business rule must carry a "stepentry" collection; its step name and handle
            // type become the step's name and type.
            DynamicObjectCollection stepEntry = businessRule.getDynamicObjectCollection("stepentry");
            List<NodeStepInfo> nodeStepInfos = new ArrayList<>(1);
            for (DynamicObject step : stepEntry) {
                NodeStepInfo nodeStepInfo = new NodeStepInfo();
                nodeStepInfo.setStepName(step.getString("cardstepname"));
                nodeStepInfo.setStepType(step.getString("cardhandletype"));
                // No log exists on this path, so every step starts as NEW whatever its definition
                // holds.
                nodeStepInfo.setStepStatus(ExecutionStatusEnum.NEW.getCode());
                nodeStepInfos.add(nodeStepInfo);
            }
            NodeBusinessRuleInfo nodeBusinessRuleInfo = new NodeBusinessRuleInfo();
            nodeBusinessRuleInfo.setRuleName(businessRule.getString("name"));
            // Rules are likewise marked as not executing, matching the node status and the zero
            // progress set below.
            nodeBusinessRuleInfo.setRuleStatus(NodeStateEnum.UN_EXECUTING.getCode());

            nodeBusinessRuleInfo.setStepInfoList(nodeStepInfos);
            nodeBusinessRuleInfos.add(nodeBusinessRuleInfo);
        }
        ViewNodeEventResult viewNodeEventResult = new ViewNodeEventResult();
        viewNodeEventResult.setNodeId(nodeId);
        viewNodeEventResult.setNodeName(nodeName);
        // Progress is fixed at 0 because nothing has run for this node yet.
        viewNodeEventResult.setProcess(0);
        viewNodeEventResult.setStatus(NodeStateEnum.UN_EXECUTING.getCode());
        viewNodeEventResult.setBusinessRuleInfoList(nodeBusinessRuleInfos);
        return viewNodeEventResult;
    }

    /**
     * @param nodeId node identification
     * @param processNodeLog log model
     * @return ViewNodeEventResult
     */
    public static ViewNodeEventResult buildViewNodeDetailResultWithinStatus(String nodeId, ProcessNodeLog processNodeLog) {
        if (processNodeLog == null) {
            // Callers must handle null: a missing log yields no result instead of an empty one.
            return null;
        }
        NodeStateEnum nodeStateEnum = processNodeLog.getNodeStateEnum();
        List<NodeBusinessRuleInfo> nodeBusinessRuleInfos = new ArrayList<>(2);
        for (RuleTaskModel ruleTaskModel : processNodeLog.getRuleTaskModels()) {
            List<RuleStep> ruleSteps = ruleTaskModel.getRuleSteps();
            List<NodeStepInfo> nodeStepInfos = new ArrayList<>(1);
            for (RuleStep step : ruleSteps) {
                NodeStepInfo nodeStepInfo = new NodeStepInfo();
                nodeStepInfo.setStepName(step.getStepName());
                nodeStepInfo.setStepType(step.getRuleTypeEnum().getCode());
                // When the whole node ended in EXECUTE_SUCCESS, every step is shown as SUCCESS
                // even if its own recorded status differs; otherwise the step's own status is
                // used.
                nodeStepInfo.setStepStatus(NodeStateEnum.EXECUTE_SUCCESS == nodeStateEnum ? ExecutionStatusEnum.SUCCESS.getCode() : step.getStatusEnum().getCode());
                nodeStepInfos.add(nodeStepInfo);
            }
            NodeBusinessRuleInfo nodeBusinessRuleInfo = new NodeBusinessRuleInfo();
            nodeBusinessRuleInfo.setRuleName(ruleTaskModel.getRuleName());
            // The same override applies to each rule, so a successful node never shows a rule in
            // any other state.
            nodeBusinessRuleInfo.setRuleStatus(NodeStateEnum.EXECUTE_SUCCESS == nodeStateEnum ? ExecutionStatusEnum.SUCCESS.getCode() : ruleTaskModel.getRuleStatusEnum().getCode());

            nodeBusinessRuleInfo.setStepInfoList(nodeStepInfos);
            nodeBusinessRuleInfos.add(nodeBusinessRuleInfo);
        }
        ViewNodeEventResult viewNodeEventResult = new ViewNodeEventResult();
        viewNodeEventResult.setNodeId(nodeId);
        viewNodeEventResult.setNodeName(processNodeLog.getNodeName());
        final String processString = processNodeLog.getProcess();
        // The last character of the progress text is dropped and the rest is parsed as an int, so
        // "80%" gives 80, and blank text gives 0.
        int process = StringUtils.isNotBlank(processString) ? Integer.parseInt(processString.substring(0, processString.length() - 1)) : 0;
        viewNodeEventResult.setProcess(process);
        viewNodeEventResult.setStatus(processNodeLog.getNodeStateEnum().getCode());
        viewNodeEventResult.setBusinessRuleInfoList(nodeBusinessRuleInfos);
        TaskNodeTypeEnum nodeTypeEnum = processNodeLog.getNodeTypeEnum();

        // Only business rule and rule group nodes get a view key; nodes of any other type leave it
        // unset.
        if (TaskNodeTypeEnum.BUSINESS_RULE == nodeTypeEnum) {
            viewNodeEventResult.setViewKey("businessRule");
        } else if (TaskNodeTypeEnum.RULE_GROUP == nodeTypeEnum) {
            viewNodeEventResult.setViewKey("ruleGroup");
        }
        return viewNodeEventResult;
    }

    /**
     * Groups the event params by their action, keeping the order in which the actions first appear.
     *
     * @param eventData action event data
     * @return operate sequence
     */
    public static Map<EventAction<EventParam>, List<EventParam>> buildOrderlyEventActions(String eventData) {
        // A LinkedHashMap keeps actions in the order their codes first appear in the array.
        Map<EventAction<EventParam>, List<EventParam>> eventActionsAndParamMap = new LinkedHashMap<>(2);
        JSONArray jsonArray = JSONObject.parseArray(eventData);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String code = jsonObject.getString("code");
            String data = jsonObject.getString("data");

            // The code picks the enum, which selects both the action instance and the param type
            // that the data string is parsed into.
            TaskNodeActionEnum taskNodeActionEnum = TaskNodeActionEnum.getEnumByCode(code);
            EventAction<EventParam> eventAction = NodeEventActionFactory.get(taskNodeActionEnum);

            // Params are merged into one list only when the factory returns an equal key for the
            // same code. For example, codes [A, B, A] give {A: [p1, p3], B: [p2]}, so both A
            // params run before B, unlike the input order.
            List<EventParam> list = eventActionsAndParamMap.computeIfAbsent(eventAction, t -> new ArrayList<>(10));
            list.add(NodeEventParamFactory.get(taskNodeActionEnum, data));
        }

        return eventActionsAndParamMap;
    }

}
