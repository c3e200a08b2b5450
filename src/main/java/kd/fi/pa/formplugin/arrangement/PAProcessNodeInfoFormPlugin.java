/*
 * Runs the node-detail form shown inside a task-flow arrangement page. When the form opens it
 * fills its fields from one of two places: the parent's node entry row, or, when opened from a
 * node log, the next node of a process model deserialized from the process instance.
 * propertyChanged copies every edit into that same parent row at the current node's index, then
 * sends a form action to the parent. beforeF7Select either narrows each lookup list or cancels it
 * with a tip when a prerequisite field is empty. closedCallBack applies organization picks only
 * when they are within the configured count limits. The parent view's model is the shared state
 * that all these paths read and write.
 */
package kd.fi.pa.formplugin.arrangement;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.ShareFactorTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.enums.StatusEnum;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.util.arrangement.ProcessNodeDesigner;
import kd.fi.pa.util.arrangement.service.view.ProcessDesignerViewNodeEventServiceImpl;

/**
 * 任务流节点编辑表单
 */
public class PAProcessNodeInfoFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    // 共享因子
    public static final String SHARE_FACTOR = "sharefactor";

    /**
     * Makes this plugin the before-F7 listener on every lookup field, so that beforeF7Select can
     * filter or cancel each one. Each control is cast straight to its edit type, so every key must
     * exist on the form with the matching control type, or registration fails.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 分析模型
        BasedataEdit anaModel = (BasedataEdit)getView().getControl("anamodel");
        anaModel.addBeforeF7SelectListener(this);

        // 数据获取 组织
        MulBasedataEdit fetchDataOrg = (MulBasedataEdit)getView().getControl("fetchdataorg");
        fetchDataOrg.addBeforeF7SelectListener(this);

        // 规则执行 组织
        MulBasedataEdit executeOrg = (MulBasedataEdit)getView().getControl("executeorg");
        executeOrg.addBeforeF7SelectListener(this);

        // 数据校验 组织
        MulBasedataEdit checkOrg = (MulBasedataEdit)getView().getControl("checkorg");
        checkOrg.addBeforeF7SelectListener(this);

        // 业务规则
        BasedataEdit businessRule = (BasedataEdit)getView().getControl("businessrule");
        businessRule.addBeforeF7SelectListener(this);

        // 规则方案
        BasedataEdit ruleGroup = (BasedataEdit)getView().getControl("rulegroup");
        ruleGroup.addBeforeF7SelectListener(this);

        // 校验规则
        BasedataEdit checkRule = (BasedataEdit)getView().getControl("checkrule");
        checkRule.addBeforeF7SelectListener(this);

        // 共享因子
        BasedataEdit shareFactor = (BasedataEdit)getView().getControl(SHARE_FACTOR);
        shareFactor.addBeforeF7SelectListener(this);

    }

    /**
     * Loads the field values once, right after new data is created. Any failure is rethrown as a
     * KDBizException that carries only the original message.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            initNodeField();
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Chooses the data source from the parent form id. A pa_nodelog parent gets the node after the
     * current node id, taken from the process model stored on the instance. Any other parent gets
     * the parent entry row whose nodeid matches. Both branches first apply the status-based lock.
     */
    private void initNodeField() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        // Both branches read through the parent view, so a missing parent stops the load before
        // any field is set.
        if (parentView == null) {
            throw new KDBizException("parent process view is not Exist...");
        }
        String parentFormId = parentView.getFormShowParameter().getFormId();
        // A missing status custom parameter is treated as the storage status, which leaves the
        // panel editable.
        String status = view.getFormShowParameter().getCustomParam("status") == null ? StatusEnum.STORAGE.getCode()
                : (String)view.getFormShowParameter().getCustomParam("status");
        // 审核和提交状态后不允许随意修改
        if (StatusEnum.AUDITED.getCode().equals(status) || StatusEnum.SUBMITTED.getCode().equals(status)) {
            // Only the flexpanelap container is disabled, so controls outside it stay usable even
            // for audited or submitted flows.
            view.setEnable(false, "flexpanelap");
        }
        // 附加页则是查看执行日志结果，隐藏最上面的按钮
        if ("pa_nodelog".equals(parentFormId)) {
            // In the node-log view the top button panel flexpanelap1 is hidden, because this view
            // only displays execution results.
            view.setVisible(false, new String[] {"flexpanelap1"});
            // 查看下一个节点的信息
            String currentNodeId = getCurrentNodeId();
            // 工作流流程模型的序列化信息
            ProcessModel processInfo = getProcessInfo();
            // getNodeOfNext is asked for the node after currentNodeId, so the form shows the
            // following node, not the node whose id was passed. The result is used without a null
            // check, so the model must contain such a next node.
            TaskNode taskNode = processInfo.getTaskNode().getNodeOfNext(currentNodeId);
            model.setValue("nodeid", taskNode.getNodeId());
            model.setValue("nodetype", taskNode.getNodeType());
            model.setValue("nodename", taskNode.getNodeName());
            model.setValue("nodedescription", taskNode.getDescription());

            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType());
            // 当前工作流流程的实例信息
            Object instanceId = getView().getFormShowParameter().getCustomParam("instanceId");
            // The instance id is required a second time here, because the instance row is also
            // needed for its execute organizations.
            if (StringUtils.isBlank(instanceId)) {
                throw new KDBizException("[PAProcessNodeInfoFormPlugin#getProcessInfo] : instanceId is empty...");
            }
            // The instance is read from cache. Its executeorg collection decides whether
            // node-level organizations are overridden.
            DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(instanceId, "pa_processinstance");
            DynamicObjectCollection executeOrgs = instanceDyn.getDynamicObjectCollection("executeorg");
            List<Long> executeOrgList = new ArrayList<>(10);
            // asConfigured stays true only when the instance has no execute organizations; each
            // node then keeps its own configured org ids. Otherwise the instance's organizations
            // replace the org field of every node type. Example: instance orgs [101, 102] make a
            // data-fetch node show fetchdataorg = [101, 102] whatever fetchNode.getOrgIds() holds.
            boolean asConfigured = true;
            if (!CollectionUtils.isEmpty(executeOrgs)) {
                asConfigured = false;
                // The ids are read from the flat fbasedataid_id column of each multi-basedata row.
                executeOrgList = executeOrgs.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
            // Each node type fills its own organization field plus its type-specific references.
            // The switch relies on the node type code matching the concrete TaskNode subclass used
            // in the casts below.
            switch (nodeTypeEnum) {
                case DATA_FETCH:
                    DataFetchTaskNode fetchNode = (DataFetchTaskNode)taskNode;

                    // 按照流程实例组织配置的组织id
                    if (asConfigured) {
                        // toArray turns the configured id set into the Object array form that a
                        // multi-basedata field accepts.
                        model.setValue("fetchdataorg", fetchNode.getOrgIds().toArray());
                    } else {
                        model.setValue("fetchdataorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", fetchNode.getAnaModelId());
                    model.setValue("ispending", fetchNode.isPendingInError());
                    model.setValue("isend", fetchNode.isEndInFail());
                    break;
                case BUSINESS_RULE:
                    BusinessRuleTaskNode ruleTaskNode = (BusinessRuleTaskNode)taskNode;

                    // 按照流程实例组织配置的组织id
                    if (asConfigured) {
                        model.setValue("executeorg", ruleTaskNode.getOrgIds().toArray());
                    } else {
                        model.setValue("executeorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", ruleTaskNode.getAnaModelId());
                    model.setValue("businessrule", ruleTaskNode.getBusinessRuleId());
                    model.setValue("isend", ruleTaskNode.isEndInFail());
                    break;
                case RULE_GROUP:
                    RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode)taskNode;

                    // 按照流程实例组织配置的组织id
                    if (asConfigured) {
                        model.setValue("executeorg", ruleGroupTaskNode.getOrgIds().toArray());
                    } else {
                        model.setValue("executeorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", ruleGroupTaskNode.getAnaModelId());
                    model.setValue("rulegroup", ruleGroupTaskNode.getRuleGroupId());
                    model.setValue("isend", ruleGroupTaskNode.isEndInFail());
                    break;
                case DATA_CHECK:
                    DataCheckTaskNode checkTaskNode = (DataCheckTaskNode)taskNode;
                    // 按照流程实例组织配置的组织id
                    if (asConfigured) {
                        model.setValue("checkorg", checkTaskNode.getOrgIds().toArray());
                    } else {
                        model.setValue("checkorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", checkTaskNode.getAnaModelId());
                    Set<Long> checkRuleIdSet = checkTaskNode.getCheckRuleIdSet();
                    // Check rules are set only when the set is non-null and non-empty, so a node
                    // without rules leaves the field blank.
                    if (checkRuleIdSet != null && !checkRuleIdSet.isEmpty()) {
                        model.setValue("checkrule", checkRuleIdSet.toArray());
                    }
                    model.setValue("ispending", checkTaskNode.isPendingInError());
                    model.setValue("isend", checkTaskNode.isEndInFail());
                    break;
                // Share-factor nodes have no organization field, so the instance organizations do
                // not apply to them.
                case SHARE_FACTOR:
                    ShareFactorTaskNode shareFactorTaskNode = (ShareFactorTaskNode)taskNode;
                    model.setValue("anamodel", shareFactorTaskNode.getAnaModelId());
                    Set<Long> shareFactorIds = shareFactorTaskNode.getShareFactorIds();
                    if (shareFactorIds != null && !shareFactorIds.isEmpty()) {
                        model.setValue(SHARE_FACTOR, shareFactorIds.toArray());
                    }
                    model.setValue("isend", shareFactorTaskNode.isEndInFail());
                    break;
                // In this branch an unknown node type just leaves the type-specific fields empty,
                // while the editing branch below throws.
                default:
                    break;
            }
        } else {
            // getCurrentNodeModel throws when no parent row has the current node id, so this
            // branch needs the node to exist in the parent entry.
            DynamicObject currentNode = getCurrentNodeModel();
            model.setValue("nodeid", currentNode.getString("nodeid"));
            model.setValue("nodetype", currentNode.getString("nodetype"));
            model.setValue("nodename", currentNode.getString("nodename"));

            // The analysis model is copied only when the reference is set. Writing it fires the
            // same change handling as a user edit.
            DynamicObject anaModel = currentNode.getDynamicObject("anamodel");
            if (anaModel != null) {
                model.setValue("anamodel", anaModel.getLong("id"));
            }
            model.setValue("nodedescription", currentNode.getString("nodedescription"));
            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(currentNode.getString("nodetype"));
            switch (nodeTypeEnum) {
                case DATA_FETCH:
                    // 查出流程模型中的组织列表
                    Object[] fetchDataOrgIds = currentNode.getDynamicObjectCollection("fetchdataorg")
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .toArray();
                    // Organization ids here come from each row's nested fbasedataid reference, and
                    // are written back as an id array.
                    model.setValue("fetchdataorg", fetchDataOrgIds);
                    model.setValue("ispending", currentNode.getBoolean("ispending"));
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                case BUSINESS_RULE:
                    // Business-rule nodes read the flat fbasedataid_id column instead of the
                    // nested reference used by the other node types.
                    Object[] executeOrgOfRule = currentNode.getDynamicObjectCollection("executeorg")
                        .stream()
                        .map(dy -> dy.getLong("fbasedataid_id"))
                        .toArray();
                    model.setValue("executeorg", executeOrgOfRule);
                    DynamicObject businessRule = currentNode.getDynamicObject("businessrule");
                    if (businessRule != null) {
                        // Rule and rule-group references are copied by id and only when present; a
                        // null reference leaves the field empty.
                        model.setValue("businessrule", businessRule.getLong("id"));
                    }
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                case RULE_GROUP:
                    Object[] executeOrgOfGroup = currentNode.getDynamicObjectCollection("executeorg")
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .toArray();
                    model.setValue("executeorg", executeOrgOfGroup);
                    DynamicObject ruleGroup = currentNode.getDynamicObject("rulegroup");
                    if (ruleGroup != null) {
                        model.setValue("rulegroup", ruleGroup.getLong("id"));
                    }
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                case DATA_CHECK:
                    Object[] checkOrg = currentNode.getDynamicObjectCollection("checkorg")
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .toArray();
                    model.setValue("checkorg", checkOrg);
                    // Check rules and share factors are passed as the whole multi-basedata
                    // collection, not as an id array like the organizations.
                    MulBasedataDynamicObjectCollection checkRule =
                        (MulBasedataDynamicObjectCollection)currentNode.get("checkrule");
                    if (checkRule != null && !checkRule.isEmpty()) {
                        model.setValue("checkrule", checkRule);
                    }
                    model.setValue("ispending", currentNode.getBoolean("ispending"));
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                case SHARE_FACTOR:
                    MulBasedataDynamicObjectCollection shareFactor =
                        (MulBasedataDynamicObjectCollection)currentNode.get(SHARE_FACTOR);
                    if (shareFactor != null && !shareFactor.isEmpty()) {
                        model.setValue(SHARE_FACTOR, shareFactor);
                    }
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                default:
                    // When editing a real parent row, an unrecognised node type code is treated as
                    // an error, so the form never opens half-filled.
                    throw new KDBizException(
                        "[PAProcessNodeInfoFormPlugin#initNodeField] : unSupport TaskNodeTypeEnum...");
            }
        }
    }

    /**
     * Copies each edit into the parent's node entry at the current node's row index, then notifies
     * the parent view. Only the first entry of the change set is read. Any exception is rewrapped
     * as a KDBizException with its message.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        try {
            // Throws unless the parent form is pa_taskarrangement, so copying edits works only
            // inside the arrangement page.
            IDataModel processModel = getProcessModel();
            // 任务流当前节点的index
            int nodeIndex = getCurrentNodeIndex();
            // The first switch turns the field key into a small code, and the second switch acts
            // on that code. A key not listed keeps -1 and reaches the default branch, which
            // throws. Example: a change to isend maps to 11 and is copied unchanged.
            int fieldIndex = -1;
            switch (propName) {
                case "nodename":
                    fieldIndex = 0;
                    break;
                case "nodedescription":
                    fieldIndex = 1;
                    break;
                case "anamodel":
                    fieldIndex = 2;
                    break;
                case "fetchdataorg":
                    fieldIndex = 3;
                    break;
                case "executeorg":
                    fieldIndex = 4;
                    break;
                case "checkorg":
                    fieldIndex = 5;
                    break;
                case "businessrule":
                    fieldIndex = 6;
                    break;
                case "rulegroup":
                    fieldIndex = 7;
                    break;
                case "checkrule":
                    fieldIndex = 8;
                    break;
                case SHARE_FACTOR:
                    fieldIndex = 9;
                    break;
                case "ispending":
                    fieldIndex = 10;
                    break;
                case "isend":
                    fieldIndex = 11;
                    break;
            }

            switch (fieldIndex) {
                // Name and description are multilingual here but are stored in the parent row as
                // one string chosen by language.
                case 0:
                case 1:
                    setMultiStringField(processModel, propName, newValue, nodeIndex);
                    break;
                case 2:

                    // The analysis model is stored by id, or cleared on null. Either way the share
                    // factor selection is then reset, because share factors depend on the model.
                    if (newValue == null) {
                        processModel.setValue("anamodel", null, nodeIndex);
                    } else {
                        processModel.setValue("anamodel", ((DynamicObject)newValue).getLong("id"), nodeIndex);
                    }
                    afterChangeAnalysisModel(processModel, nodeIndex);
                    break;
                case 3:
                    Object[] fetchDataOrgIds;
                    // Organization collections are reduced to their ids before writing. A null new
                    // value clears the parent field.
                    if (newValue == null) {
                        fetchDataOrgIds = null;
                    } else {
                        fetchDataOrgIds =
                            ((MulBasedataDynamicObjectCollection)newValue).stream()
                                .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                                .toArray();
                    }
                    processModel.setValue("fetchdataorg", fetchDataOrgIds, nodeIndex);
                    break;
                case 4:
                    Object[] executeOrgIds;
                    if (newValue == null) {
                        executeOrgIds = null;
                    } else {
                        executeOrgIds =
                            ((MulBasedataDynamicObjectCollection)newValue).stream()
                                .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                                .toArray();
                    }
                    processModel.setValue("executeorg", executeOrgIds, nodeIndex);
                    break;

                case 5:
                    Object[] checkOrgIds;
                    if (newValue == null) {
                        checkOrgIds = null;
                    } else {
                        checkOrgIds =
                            ((MulBasedataDynamicObjectCollection)newValue).stream()
                                .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                                .toArray();
                    }
                    processModel.setValue("checkorg", checkOrgIds, nodeIndex);
                    break;
                // After the rule reference changes, the designer in the parent is asked to refresh
                // its node detail.
                case 6:
                    if (newValue == null) {
                        processModel.setValue("businessrule", null, nodeIndex);
                    } else {
                        processModel.setValue("businessrule", ((DynamicObject)newValue).getLong("id"),
                            nodeIndex);
                    }
                    sendViewNodeMessage();
                    break;
                // Rule groups follow the same path as business rules: store the id, or clear it on
                // null, then refresh the designer node.
                case 7:
                    if (newValue == null) {
                        processModel.setValue("rulegroup", null, nodeIndex);
                    } else {
                        processModel.setValue("rulegroup", ((DynamicObject)newValue).getLong("id"),
                            nodeIndex);
                    }
                    sendViewNodeMessage();
                    break;
                case 8:
                    if (newValue == null) {
                        processModel.setValue("checkrule", null, nodeIndex);
                    } else {
                        // Check rules are written as the collection received from the change
                        // event, not as ids.
                        processModel.setValue("checkrule", newValue, nodeIndex);
                    }
                    break;
                case 9:
                    if (newValue == null) {
                        processModel.setValue(SHARE_FACTOR, null, nodeIndex);
                    } else {
                        processModel.setValue(SHARE_FACTOR, newValue, nodeIndex);
                    }
                    break;
                case 10:
                    processModel.setValue("ispending", newValue, nodeIndex);
                    break;
                case 11:
                    processModel.setValue("isend", newValue, nodeIndex);
                    break;
                default:
                    throw new KDBizException("[PAProcessNodeInfoFormPlugin#propertyChanged] : unSupport propertyChange...");
            }

            // Sent after every handled field. It is not reached when any step above threw.
            sendActionToParentView();
        } catch (Exception exception) {
            // The exception is rewrapped with its message only, so callers see a business
            // exception and not the original type.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 修改分析模型后的逻辑处理
     *
     * @param processModel
     * @param nodeIndex
     */
    private void afterChangeAnalysisModel(IDataModel processModel, int nodeIndex) {
        IFormView view = this.getView();
        IDataModel model = getModel();
        // 重置共享因子
        processModel.setValue(SHARE_FACTOR, null, nodeIndex);
        // Clears the share factor in both the parent row and this form, because shareFactorF7
        // lists factors per analysis model and an earlier choice may not belong to the new one.
        model.setValue(SHARE_FACTOR, null);
        // Refreshes the control so that the cleared value is shown at once.
        view.updateView(SHARE_FACTOR);
    }

    /**
     * 发送查看节点消息至父页面
     */
    private void sendViewNodeMessage() {
        // Builds a one-entry result list for the parent designer control customcontrolap. It holds
        // the view-node detail on success, or a fail result when the service returns null. Both
        // carry the VIEW_NODE action code.
        IFormView parentView = getView().getParentView();
        Object nodeId = this.getModel().getValue("nodeid");
        // A node with no id cannot be looked up in the designer, so nothing is sent.
        if (nodeId == null || StringUtils.isEmpty(nodeId.toString())) {
            return;
        }
        List<ActionEventResult> results = new ArrayList<>(2);

        // 调用 action 方法
        ProcessDesignerViewNodeEventServiceImpl service = new ProcessDesignerViewNodeEventServiceImpl();
        ViewNodeEventResult viewNodeEventResult =
            service.viewNodeChangeDetailInfo(parentView, nodeId.toString());
        ActionEventResult actionEventResult;
        if (viewNodeEventResult == null) {
            actionEventResult = ActionEventResult.fail("[ViewNodeEventAction#execute] view node event is failed...");
        } else {
            actionEventResult = ActionEventResult.success(viewNodeEventResult);
        }
        // The action code is set after success or fail is chosen, so the designer receives the
        // VIEW_NODE code either way.
        actionEventResult.setCode(TaskNodeActionEnum.VIEW_NODE.getCode());
        results.add(actionEventResult);

        // 调用 returnData 方法再返回至前端
        Map<String, Object> returnData = new LinkedHashMap<>();
        returnData.put("result", results);
        // The map is keyed by "result" and is sent through the designer helper bound to the parent
        // view's custom control.
        ProcessNodeDesigner.build(parentView, "customcontrolap").returnData(returnData);
    }

    /**
     * 设置多语字符串字段值
     *
     * @param processModel
     * @param propName
     * @param newValue
     * @param nodeIndex
     */
    private void setMultiStringField(IDataModel processModel, String propName, Object newValue, int nodeIndex) {
        // newValue must be a LocaleDynamicObjectCollection. The parent row receives the text of
        // the entry whose localeid equals the request language name; if no entry matches, it
        // receives the first entry's text. Example: with entries for two locales, one of them the
        // current language, that language's text is stored. A null or empty collection writes
        // nothing.
        LocaleDynamicObjectCollection localeValues = (LocaleDynamicObjectCollection)newValue;
        if (!CollectionUtils.isEmpty(localeValues)) {
            Lang lang = RequestContext.get().getLang();
            Optional<DynamicObject> first = localeValues.stream()
                .filter(v -> lang.name()
                    .equals(v.getString("localeid")))
                .findFirst();
            if (first.isPresent()) {
                processModel.setValue(propName, first.get().getString(propName), nodeIndex);
            } else {
                processModel.setValue(propName, localeValues.get(0).getString(propName), nodeIndex);
            }
        }
    }

    /**
     * Sets up each lookup list before it opens. A field whose prerequisites are empty shows a tip
     * and cancels the lookup, so the user cannot pick values that would not fit the flow's
     * analysis system, period type, model or organizations. Any exception is rewrapped with its
     * message.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        try {
            switch (fieldKey) {

                case "anamodel":
                    IDataModel processModel = getProcessModel();
                    // The analysis system and period type are read from the parent's flow
                    // settings, not from this node form.
                    DynamicObject anaSystem = (DynamicObject)processModel.getValue("anasystem");
                    if (anaSystem == null) {
                        getView().showTipNotification(ResManager.loadKDString("请填写任务流设置信息的分析体系。",
                            "PAProcessNodeInfoFormPlugin_0",
                            "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    DynamicObject periodType = (DynamicObject)processModel.getValue("periodtype");
                    if (periodType == null) {
                        getView().showTipNotification(ResManager.loadKDString("请填写任务流设置信息的期间类型。",
                            "PAProcessNodeInfoFormPlugin_1",
                            "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    // Limits models to those that PAAnalysisModelHelper returns for the analysis
                    // system. Each model must also match the period type, be enabled, and already
                    // have its table created.
                    QFilter modelIdFilter = new QFilter("id", "in",
                        PAAnalysisModelHelper.queryModelWithBDPeriodBySystemId(anaSystem.getLong("id")));
                    QFilter periodTypeFilter = new QFilter("periodtype", "=", (periodType.getLong("id")));
                    QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
                    QFilter existTableFilter = AnalysisModelTable.tableCreatedQFilter();
                    evt.addCustomQFilter(modelIdFilter.and(periodTypeFilter).and(existTableFilter).and(enableFilter));
                    break;
                // 数据获取组织
                case "fetchdataorg":
                    // A close callback keyed by the field name routes the selection to
                    // closedCallBack, which applies the organization count limits.
                    evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, fieldKey));
                    break;
                // 规则执行组织
                case "executeorg":
                    evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, fieldKey));
                    break;
                // 业务规则
                case "businessrule":
                // Business rules and rule groups share one path, which needs the analysis system,
                // the analysis model and at least one execute organization.
                case "rulegroup":
                    IDataModel model = getProcessModel();
                    anaSystem = (DynamicObject)model.getValue("anasystem");
                    if (anaSystem == null) {
                        getView().showTipNotification(
                            ResManager.loadKDString("请在任务流设置信息里选择“分析体系”。", "PAProcessNodeInfoFormPlugin_4",
                                "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    DynamicObject anaModel = (DynamicObject)this.getModel().getValue("anamodel");
                    if (anaModel == null) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。",
                            "PAProcessNodeInfoFormPlugin_5",
                            "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // Execute organizations are read from this form; the selectable rules are
                    // narrowed per organization.
                    DynamicObjectCollection executeOrg =
                        (DynamicObjectCollection)this.getModel().getValue("executeorg");
                    if (CollectionUtils.isEmpty(executeOrg)) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择“执行组织”。",
                            "PAProcessNodeInfoFormPlugin_6",
                            "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    List<Long> orgIds =
                        executeOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
                    // The id filter set below replaces the list filter parameter's filter, while
                    // the base filter is applied inside each per-organization query.
                    ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                    QFilter baseFilter = new QFilter("analysissystem", "=", anaSystem.getLong("id"))
                        .and(new QFilter("analysismodel", "=", anaModel.getLong("id")));

                    String entityNumber;
                    // Rule groups come from pa_businessplan and need only the enable flag.
                    // Business rules come from pa_businessrule and also filter on status.
                    if ("rulegroup".equals(fieldKey)) {
                        entityNumber = "pa_businessplan";
                        baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                    } else {
                        entityNumber = "pa_businessrule";
                        baseFilter.and(new QFilter("status", "=", StatusEnum.AUDITED.getCode()))
                            .and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                    }
                    List<Long> entityIdRetainList = new ArrayList<>(4);
                    // The organizations pass through BaseDataCommonService first. For each id it
                    // returns, the matching entity ids are intersected, so the list offers only
                    // entries found for every organization.
                    List<Long> supCtrOrgList = new BaseDataCommonService()
                        .getSupCtrlUnitIfIsUnCtrlUint(entityNumber, orgIds);
                    for (int i = 0; i < supCtrOrgList.size(); i++) {
                        getRetainEntityIdList(entityNumber, supCtrOrgList.get(i), baseFilter, entityIdRetainList, i == 0);
                    }
                    // Only ids that survived every intersection are offered in the lookup list.
                    QFilter idFilter = new QFilter("id", "in", entityIdRetainList);
                    filterParameter.setFilter(idFilter);
                    break;
                case "checkrule":
                    // Check rules need the analysis system, the analysis model and at least one
                    // check organization.
                    IDataModel dataModel = getProcessModel();
                    anaSystem = (DynamicObject)dataModel.getValue("anasystem");
                    if (anaSystem == null) {
                        getView().showTipNotification(
                            ResManager.loadKDString("请在任务流设置信息里选择“分析体系”。", "PAProcessNodeInfoFormPlugin_4",
                                "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    anaModel = (DynamicObject)this.getModel().getValue("anamodel");
                    if (anaModel == null) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。",
                            "PAProcessNodeInfoFormPlugin_5",
                            "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection checkOrg =
                        (DynamicObjectCollection)this.getModel().getValue("checkorg");
                    if (CollectionUtils.isEmpty(checkOrg)) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择“校验组织”。",
                            "PAProcessNodeInfoFormPlugin_9",
                            "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    List<Long> useOrgIds =
                        checkOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());

                    // 加入分析模型作为过滤
                    evt.addCustomQFilter(new QFilter("model", "=", anaModel.getPkValue()));
                    ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
                    // The base-data filter is built from the list's bill form and the chosen check
                    // organizations. Rows whose runMode is 2 are then excluded.
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(parameter.getBillFormId(),
                        useOrgIds, false);
                    baseDataFilter.and("runMode", "!=", "2");
                    evt.addCustomQFilter(baseDataFilter);
                    break;
                case SHARE_FACTOR:
                    // The share factor checks and filters are handled in shareFactorF7.
                    shareFactorF7(evt);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 共享因子
     *
     * @param evt
     */
    private void shareFactorF7(BeforeF7SelectEvent evt) {
        // Needs the parent's analysis system and this form's analysis model. When either is
        // missing, it shows a tip and cancels the lookup.
        IDataModel processModel = getProcessModel();
        DynamicObject anaSystem = (DynamicObject)processModel.getValue("anasystem");
        if (anaSystem == null) {
            getView().showTipNotification(ResManager.loadKDString("请在任务流设置信息里选择“分析体系”。",
                "PAProcessNodeInfoFormPlugin_4",
                "fi-pa-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject anaModel = (DynamicObject)this.getModel().getValue("anamodel");
        if (anaModel == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。",
                "PAProcessNodeInfoFormPlugin_5",
                "fi-pa-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // 分析模型过滤
        evt.addCustomQFilter(new QFilter("analysis_model", "=", anaModel.getPkValue()));

        // 固定值因子，或没有分录的期间因子
        QFilter typeFilter = new QFilter("factortype", "=", ShareFactorTypeEnum.FIXED.getCode())
            .or(new QFilter("factortype", "=", ShareFactorTypeEnum.PERIOD.getCode())
                .and(QFilter.isNull("share_factor_entry.id")));
        // Only fixed factors qualify, or period factors with no share_factor_entry rows. A period
        // factor that has entries is left out.
        evt.addCustomQFilter(typeFilter);

    }

    /**
     * Intersects retainList with the ids of entityNumber that pass baseFilter and one
     * organization's base-data filter. The first call seeds the list; later calls keep only the
     * common ids, so an empty result stays empty. Example: org A yields [1, 2, 3] and org B yields
     * [2, 3, 4], which leaves [2, 3]. The caller's list is changed in place.
     */
    private void getRetainEntityIdList(String entityNumber, Long orgId, QFilter baseFilter, List<Long> retainList, boolean first) {
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
        // The DataSet is opened with try-with-resources so that it is closed even when reading
        // fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PARuleExecuteFormPlugin.getRetainEntityIdList",
            entityNumber, "id", new QFilter[] {baseFilter, orgFilter}, null)) {
            if (ds != null) {
                List<Long> currentEntityIdList = new ArrayList<>(4);
                while (ds.hasNext()) {
                    currentEntityIdList.add(ds.next().getLong("id"));
                }
                if (first) {
                    retainList.addAll(currentEntityIdList);
                } else {
                    retainList.retainAll(currentEntityIdList);
                }
            }
        } catch (Exception e) {
            // A failed query shows an error notification and leaves retainList as it was, so the
            // lookup still opens.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("F7过滤异常：%s", "PAProcessNodeInfoFormPlugin_10", "fi-pa-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Applies organization picks returned from the lookups that beforeF7Select marked with a
     * callback. A pick over the limit only shows a tip and leaves the field's earlier value in
     * place. A null return, meaning the dialog was closed without choosing, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = getModel();
        try {
            switch (actionId) {
                // 数据获取组织
                case "fetchdataorg":
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                    if (returnData != null) {

                        // 控制数据获取组织的多选个数
                        int orgCountLimit = PACustomParamHelper.getSyncDataOrgSize();
                        // The limit for data-fetch organizations comes from PACustomParamHelper.
                        // Example: a limit of 5 with 6 rows chosen shows the tip and stores
                        // nothing.
                        if (returnData.size() > orgCountLimit) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("最多可选%s个组织。",
                                "PAProcessNodeInfoFormPlugin_2",
                                "fi-pa-formplugin", new Object[0]), orgCountLimit));
                            break;
                        }
                        // The selected primary keys are written as an Object array, which fires
                        // propertyChanged and so copies the ids to the parent row.
                        this.getModel()
                            .setValue("fetchdataorg",
                                returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
                        this.getView().updateView("fetchdataorg");
                    }
                    break;
                case "executeorg":
                    returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                    if (returnData != null) {

                        // 控制执行规则的组织的多选个数
                        int orgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
                        // Execute organizations use a separate limit, and the tip names the node,
                        // falling back to an empty name when nodename is null.
                        if (returnData.size() > orgCountLimit) {
                            getView().showTipNotification(
                                String.format(ResManager.loadKDString("节点%1$s：只允许勾选%2$s家组织进行规则执行，请重新选择。",
                                    "PAProcessNodeInfoFormPlugin_3", "fi-pa-formplugin", new Object[0]),
                                    model.getValue("nodename") == null ? ""
                                        : model.getValue("nodename").toString(),
                                    orgCountLimit));
                            break;
                        }
                        this.getModel()
                            .setValue("executeorg",
                                returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
                        this.getView().updateView("executeorg");
                    }

                default:
                    break;
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * The nodeId custom parameter is required by every path that locates the node, so a blank
     * value stops with an error.
     */
    private String getCurrentNodeId() {
        String currentNodeId = (String)getView().getFormShowParameter().getCustomParam("nodeId");
        if (StringUtils.isBlank(currentNodeId)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getCurrentNodeModel] : nodeId is empty...");
        }
        return currentNodeId;
    }

    /**
     * Rebuilds the ProcessModel from the base64 text in processinfo_tag on the cached
     * pa_processinstance row. It fails with a KDBizException when the instance id or the text is
     * blank, or when deserialization fails.
     */
    private ProcessModel getProcessInfo() {
        // 当前工作流流程的实例信息
        Object instanceId = getView().getFormShowParameter().getCustomParam("instanceId");
        if (StringUtils.isBlank(instanceId)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getProcessInfo] : instanceId is empty...");
        }
        DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(instanceId, "pa_processinstance");

        String processInfo = instanceDyn.getString("processinfo_tag");
        if (StringUtils.isBlank(processInfo)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getProcessInfo] : processInfo is empty...");
        }
        // 工作流流程模型的序列化信息
        ProcessModel processModel = null;
        try {
            processModel = (ProcessModel)SerializationUtils.deSerializeFromBase64(processInfo);
        } catch (Exception e) {
            throw new KDBizException(
                "[PAProcessNodeInfoFormPlugin#getProcessInfo] : deSerializeFromBase64" + e.getMessage());
        }
        return processModel;
    }

    /**
     * Scans every parent entry row, so the last row with a matching nodeid wins. The method
     * returns 0, the first row, when no row matches, so edits would then go to the first row.
     */
    private int getCurrentNodeIndex() {
        int nodeIndex = 0;
        String currentNodeId = getCurrentNodeId();
        IDataModel processModel = getProcessModel();

        for (int i = 0; i < processModel.getEntryEntity("nodeentryentity").size(); i++) {
            DynamicObject nodeEntry = processModel.getEntryEntity("nodeentryentity").get(i);
            if (nodeEntry.getString("nodeid").equals(currentNodeId)) {
                nodeIndex = i;
            }
        }
        return nodeIndex;
    }

    /**
     * Returns the first parent entry row whose nodeid equals the current node id, and throws when
     * there is none.
     */
    private DynamicObject getCurrentNodeModel() {
        String currentNodeId = getCurrentNodeId();
        if (StringUtils.isBlank(currentNodeId)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getCurrentNodeModel] : nodeId is empty...");
        }
        IDataModel processModel = getProcessModel();
        Optional<DynamicObject> currentNodeOption = processModel.getEntryEntity("nodeentryentity")
            .stream()
            .filter(entry -> currentNodeId.equals(entry.getString("nodeid")))
            .findFirst();
        if (!currentNodeOption.isPresent()) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getCurrentNodeModel] : currentNode is not exist...");
        }
        return currentNodeOption.get();
    }

    /**
     * Only a pa_taskarrangement parent is accepted. Every other parent, including pa_nodelog, ends
     * in a KDBizException.
     */
    private IDataModel getProcessModel() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && "pa_taskarrangement".equals(parentView.getFormShowParameter().getFormId())) {
            return parentView.getModel();
        } else {
            throw new KDBizException("parent process view is not Exist...");
        }
    }

    /**
     * Sends this view's form action to the parent so that the parent view reflects the model
     * changes just made. Nothing is sent when there is no parent view.
     */
    private void sendActionToParentView() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            getView().sendFormAction(parentView);
        }
    }
}
