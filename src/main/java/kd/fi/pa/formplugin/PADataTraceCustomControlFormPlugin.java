/*
 * Drives a data-trace graph drawn by a custom control and fills a side panel with facts about
 * whichever node the user picks. When the control reports it has mounted, the form's own
 * parameters seed the first trace model. Later control events expand a node, open a picker for
 * more detail nodes, or cache the clicked node in the page cache as JSON. The panel builders and
 * label-click handlers read that cached node back, so a node click must come before any drill-down
 * or source-bill click. Every payload pushed to the control is a map whose "event" key tells it to
 * init, replace or remove nodes.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.DataTraceHelper;
import kd.fi.pa.review.DetailDataTracer;
import kd.fi.pa.review.SummaryDataTracer;
import kd.fi.pa.review.SummaryNodeTracer;
import kd.fi.pa.review.dto.AdjustBillReviewDTO;
import kd.fi.pa.review.dto.AmortizeBillReviewDTO;
import kd.fi.pa.review.dto.FAFDataQueryDetailDTO;
import kd.fi.pa.review.dto.HyperLinkBusinessSourceDTO;
import kd.fi.pa.review.dto.PAComputeRuleInfoDTO;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAGenerateRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.model.AbstractNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.SelectedDetailNode;
import kd.fi.pa.review.model.TraceModel;
import kd.fi.pa.rule.PAComputeRuleHelper;

public class PADataTraceCustomControlFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(PADataTraceCustomControlFormPlugin.class);

    /**
     * Key of the custom control that draws the trace graph; both customEvent and closedCallBack
     * push payloads to it through setData.
     */
    private static final String KEY_CUSTOM_CONTROL = "custom_control";


    /**
     * Clicks on "detaillabel" open the detail report; the other four labels all open the business
     * source of the selected node.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("detaillabel", "rulelabel", "billlabel","rulelabel1","computerulelabel");
    }

    /**
     * The node info panel stays hidden until a node is clicked, because the panel's contents come
     * from the node cached on that click.
     */
    @Override
    public void afterBindData(EventObject e) {
        getView().setVisible(Boolean.FALSE, "nodeinfoflex");
    }

    /**
     * Any exception from building the DTOs or opening forms, including a missing or malformed
     * cached node, is caught and shown as a tip instead of propagating.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        try {
            // A null DTO here means the filtered detail list came out empty, so the user gets a
            // tip rather than an empty report.
            if ("detaillabel".equals(key)) {
                FAFDataQueryDetailDTO queryDetailDTO = buildQueryDetailDTO();
                if (queryDetailDTO == null) {
                    getView().showTipNotification(ResManager.loadKDString("不存在明细数据，不支持联查明细。", "PADataTraceCustomControlFormPlugin_11", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                showDataDetailForm(this, queryDetailDTO);
            } else if ("rulelabel".equals(key) || "billlabel".equals(key) || "rulelabel1".equals(key)||"computerulelabel".equals(key)) {
                HyperLinkBusinessSourceDTO hyperLinkDTO = buildHyperLinkDTO();
                if (hyperLinkDTO != null) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    billShowParameter.setFormId(hyperLinkDTO.getEntityNumber());
                    billShowParameter.setPkId(hyperLinkDTO.getBillId());
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The step index goes only to business-rule targets, where buildHyperLinkDTO
                    // searched the rule's step entries; it is passed as a string custom parameter.
                    if (hyperLinkDTO.getStepIndex() >= 0) {
                        billShowParameter.setCustomParam("stepIndex", String.valueOf(hyperLinkDTO.getStepIndex()));    
                    }
                    getView().showForm(billShowParameter);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }
       
    /**
     * Maps the cached node's business type to a bill to open: share, derivation, generate and
     * compute nodes resolve to their business rule (plus the step that ran), while adjust and
     * amortize nodes resolve to their bill. Any other type yields null, and click then opens
     * nothing.
     */
    private HyperLinkBusinessSourceDTO buildHyperLinkDTO() {
        Node currentSelectNode = getCurrentSelectNode();  
        DataReviewBusinessTypeEnum businessType = DataReviewBusinessTypeEnum.getEnumByCode(currentSelectNode.getData().getTypeValue());
        
        // An empty sub execution log id on the node falls back to 0, and that 0 is what the
        // rule-info lookups below receive.
        Long subExecLogId = 0L;
        if (StringUtils.isNotEmpty(currentSelectNode.getSubExecLogId())) {
            subExecLogId = Long.parseLong(currentSelectNode.getSubExecLogId());    
        }        
        Long businessRulePkId = 0L;
        // Each of the four rule types has its own helper lookup, but all of them yield only a
        // business rule id.
        if (businessType.isShare() || businessType.isDerivation() || businessType.isGenerate() || businessType.isCompute()) {
            // 分摊，推导，取数，计算 都是跳到 业务规则界面
            if (businessType.isShare()) {
                PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
                businessRulePkId = shareRuleInfoDTO.getBusinessRuleId();
            } else if (businessType.isDerivation()) {
                PADerivationRuleInfoDTO derivationRuleInfoDTO = DataTraceHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                businessRulePkId = derivationRuleInfoDTO.getBusinessRuleId();
            } else if (businessType.isGenerate()) {
                PAGenerateRuleInfoDTO ruleInfoDTO = DataTraceHelper.getGenerateRUleInfoByExeLogId(subExecLogId);
                businessRulePkId = ruleInfoDTO.getBusinessRuleId();
            } else if (businessType.isCompute()) {
                PAComputeRuleInfoDTO ruleInfoDTO = DataTraceHelper.getComputeRUleInfoByExeLogId(subExecLogId);
                businessRulePkId = ruleInfoDTO.getBusinessRuleId();
            }
            
            
            // The DTO is built before the step search so the loop can set its step index in place
            // once a matching step is found.
            HyperLinkBusinessSourceDTO hyperLinkDTO = new HyperLinkBusinessSourceDTO("pa_businessrule", businessRulePkId);
            
            // The execution log records which rule type and rule primary key ran; the business
            // rule's step entries are searched for the step carrying that same pair.
            DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(subExecLogId,"pa_ruleexeclog");
            DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(businessRulePkId,"pa_businessrule");
            DynamicObjectCollection stepEntry = businessRule.getDynamicObjectCollection("stepentry");
            // stepIndex counts every step in order, matching or not, so it is the zero-based
            // position in stepentry. With steps [derivation, share, share] and a log of type share
            // whose rule_pk equals the third step's rule id, the second step fails the id test and
            // the loop stops with stepIndex 2.
            int stepIndex = 0;
            for (DynamicObject step : stepEntry) {
                String cardHandleType = step.getString("cardhandletype");
                // Matching the handle type first also chooses how PARuleHelper reads the rule id
                // out of the step, since that id is fetched per handle type.
                if (cardHandleType.equals(ruleExecLog.getString("rule_type"))) {                    
                    long ruleId = PARuleHelper.getRuleIdByHandleType(step, cardHandleType);
                    if (ruleId == ruleExecLog.getLong("rule_pk")) {
                        hyperLinkDTO.setStepIndex(stepIndex);
                        break;
                    }
                }
                stepIndex ++;
            }
                        
            return hyperLinkDTO;
        } else if (businessType.isAdjust()) {
            // 调整和摊销 跳到具体的调整单或摊销单界面
            AdjustBillReviewDTO adjustBillDTO = DataTraceHelper.getAdjustBillInfoBySubExecLogId(subExecLogId);
            return new HyperLinkBusinessSourceDTO("pa_dataadjust", adjustBillDTO.getBillId());
        } else if (businessType.isAmortize()) {
            AmortizeBillReviewDTO amortizeBillDTO = DataTraceHelper.getAmortizeBillInfoBySubExecLogId(subExecLogId);
            return new HyperLinkBusinessSourceDTO("pa_amortizeperiod", amortizeBillDTO.getBillId());
        } else {
            return null;
        }
    }

    /**
     * Collects the ids of the detail rows behind the selected node's summary, using the same
     * filters as initSummaryBaseInfo. The count shown on "detaillabel" therefore equals the number
     * of rows the drill-down opens. Returns null when nothing survives the filters.
     */
    private FAFDataQueryDetailDTO buildQueryDetailDTO(){
        Node currentSelectNode = getCurrentSelectNode();
        // Model, data and sub execution log ids arrive as strings in the cached node JSON and are
        // parsed here; a missing or non-numeric value throws, and click catches it.
        Long modelId =  Long.parseLong(currentSelectNode.getModelId());
        Long summaryId = Long.parseLong(currentSelectNode.getDataId());
        Long subExecLogId = Long.parseLong(currentSelectNode.getSubExecLogId());
        DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(currentSelectNode.getData().getTypeValue());
        DetailDataTracer detailDataTracer = DetailDataTracer.create(modelId);

        // Business summary nodes take details strictly before their own log id; every other node
        // takes details up to and including it, then narrows them by parent bill id.
        List<DynamicObject> allDetails = null;
        if(businessTypeEnum.isBusinessSummary()){
            // 业务汇总节点，只查询执行日志前面的明细
            allDetails = detailDataTracer.filterDetailsLessThanSubExecLogId(summaryId, subExecLogId).getDetails();

        }else {
            // 其他节点，只查询小于等于执行日志id的明细
            allDetails = detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId).getDetails();

            // 再按父单据id过滤明细
            Long parentBillId = Long.parseLong(currentSelectNode.getParentBillId());
            // Only the non-business-summary branch reads the node's parent bill id, so a business
            // summary node may lack it.
            allDetails = detailDataTracer.filterDetailsLessEqualParentBillId(allDetails, parentBillId);
        }

        // Each kept detail contributes its "id" field; the order of the filtered list is
        // preserved.
        List<Long> detailIds = allDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toList());
        if (detailIds.isEmpty()) {
            return null;
        }

        FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
        queryDetailDTO.setModelId(modelId);
        queryDetailDTO.setSummaryId(summaryId);
        queryDetailDTO.setDetailIds(detailIds);
        return queryDetailDTO;
    }

    /**
     * Handles the messages the graph control sends: "mounted" builds the first trace, "nodeClick"
     * branches on the clicked node kind, "nodeClearClick" hides the panel, and "generate_detail"
     * opens the generation detail page.
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        String eventName = eventArgs.getEventName();
        String eventData = eventArgs.getEventArgs();
        try {
            // The control is fetched up front for every event, although only the mounted and
            // source-node branches push data to it here.
            CustomControl customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL);
            switch (eventName) {
                case "mounted":
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    // These custom parameters are cast straight to Long and String, so the opener
                    // must pass them as those types or a ClassCastException is raised and shown as
                    // a tip.
                    Long modelId =(Long) formShowParameter.getCustomParam("modelId");
                    Long summaryId = (Long) formShowParameter.getCustomParam("summaryId");
                    String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
                    Long subExecLogId =(Long) formShowParameter.getCustomParam("subExecLogId");

                    SummaryNodeTracer summaryNodeTracer = SummaryNodeTracer.create(modelId, summaryId, measureNumber);
                    TraceModel initNode = summaryNodeTracer.initTrace(subExecLogId);

                    // A LinkedHashMap keeps the payload keys in insertion order: date, init,
                    // event, then highlight when present.
                    HashMap<String, Object> data = new LinkedHashMap<>();
                    data.put("date", new Date().getTime());
                    data.put("init", initNode);
                    data.put("event", "init");
                    List<AbstractNode> nodes = initNode.getNodes();
                    // The first node of the initial trace is highlighted; an empty trace simply
                    // sends no highlight key.
                    if (!nodes.isEmpty()) {
                        data.put("highlight", nodes.get(0).getId());
                    }
                    customControl.setData(data);
                    // Re-mounting hides the info panel again, since any previously cached node no
                    // longer matches the freshly drawn graph.
                    getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
                // The node kind comes from the "type" field of the event JSON; the same JSON also
                // carries "id", "relative" and, for more nodes, "brothers".
                case "nodeClick":
                    JSONObject eventDataJson = JSONObject.parseObject(eventData);
                    DataReviewNodeTypeEnum dataReviewNodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(eventDataJson.getString("type"));
                    HashMap<String, Object> params = new LinkedHashMap<>();
                    params.put("date", new Date().getTime());
                    switch (dataReviewNodeTypeEnum){
                        case NODE:
                            // The raw event JSON is cached unchanged so getCurrentSelectNode can
                            // rebuild the Node later for label clicks; the panel is filled before
                            // it is made visible and refreshed.
                            getView().getPageCache().put("currentSelectNode", eventData);
                            Node node = JSONObject.parseObject(eventData, Node.class);
                            initNodeInfoFlex(node);
                            getView().setVisible(Boolean.TRUE, "nodeinfoflex");
                            this.getView().updateView("nodeinfoflex");
                            break;
                        // A source node's "relative" field holds the real node to trace; its
                        // subtree is sent with "replace" naming the clicked placeholder id, so the
                        // control swaps one for the other.
                        case SOURCE_NODE:
                            Node relativeNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            SummaryNodeTracer relativeNodeTracer = SummaryNodeTracer.create(relativeNode);
                            TraceModel addNode = relativeNodeTracer.initTrace(relativeNode);
                            params.put("add", addNode);
                            params.put("replace", eventDataJson.getString("id"));
                            params.put("event", "replace");
                            customControl.setData(params);
                            break;
                        // A more node opens a picker with the ids of the detail nodes already
                        // shown beside it; the picker's result returns through closedCallBack
                        // under action "shareDetailSelect".
                        case MORE_NODE:
                            Long moreNodeId =eventDataJson.getLong("id");
                            String selectedDetailNodes = eventDataJson.getJSONArray("brothers").toJSONString();
                            Node shareSummaryNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            PADataTraceShareMoreSelectFormPlugin.openBy(moreNodeId,selectedDetailNodes,shareSummaryNode,this);
                            break;
                        default:break;
                    }
                    break;
                case "nodeClearClick":
                    getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
                // The event data here is a full Node JSON, parsed the same way as for a plain node
                // click.
                case "generate_detail":
                    Node node = JSONObject.parseObject(eventData, Node.class);
                    showGenerateDetailForm(node);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }

    /**
     * Opens the generation detail page in a new main tab; all identifiers are copied from the
     * node, so the page can rebuild its context without the page cache.
     */
    private void showGenerateDetailForm(Node node){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_data_reviewgendetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("parentNodeId", node.getId());
        formShowParameter.setCustomParam("dataId", node.getDataId());
        formShowParameter.setCustomParam("modelId", node.getModelId());
        formShowParameter.setCustomParam("subExecLogId", node.getSubExecLogId());
        formShowParameter.setCustomParam("measureNumber", node.getData().getMeasureNumber());
        formShowParameter.setCustomParam("businessType", node.getData().getTypeValue());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only the share detail picker's callback is handled; it replaces the currently shown share
     * detail nodes with the newly picked ones in a single "remove" payload.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        try {
            if ("shareDetailSelect".equals(actionId)) {
                // A null return means the picker was closed without confirming, and the graph
                // stays unchanged.
                if(closedCallBackEvent.getReturnData() == null){
                    return;
                }
                // The picker returns model, summary and trunk detail data ids as strings, the
                // more-node id as a Long and the new selection as a list of Longs; these casts
                // rely on that exact shape.
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                String parentNodeId = (String) returnData.get("parentNodeId");
                Long modelId =Long.parseLong((String) returnData.get("modelId"));
                Long summaryId = Long.parseLong((String) returnData.get("summaryId"));
                List<Long> selectedDetailIds = (List<Long>) returnData.get("newSelectedDetailIds");
                String measureNumber = (String) returnData.get("measureNumber");
                Long moreNodeId = (Long) returnData.get("moreNodeId");
                String trunkDetailNodeId = (String) returnData.get("trunkDetailNodeId");
                Long trunkDetailDataId = Long.parseLong((String) returnData.get("trunkDetailDataId"));

                // The old selection travels as a JSON string and is rebuilt into
                // SelectedDetailNode objects so the tracer can compute which nodes to drop.
                List<SelectedDetailNode> oldSelectedDetailNodes = SerializationUtils.fromJsonStringToList((String) returnData.get("oldSelectedDetailNodes"), SelectedDetailNode.class);

                // Removal is built from the old selection, the more node and the trunk detail
                // node; addition is built from the new ids under the same parent node and trunk
                // data id.
                SummaryNodeTracer summaryNodeTracer = SummaryNodeTracer.create(modelId, summaryId, measureNumber);
                TraceModel removeNodeData = summaryNodeTracer.buildRemoveShareDetails(parentNodeId,oldSelectedDetailNodes,moreNodeId,trunkDetailNodeId);
                TraceModel addNodeData = summaryNodeTracer.buildShareDetails(parentNodeId,selectedDetailIds,trunkDetailDataId);

                CustomControl customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL);
                HashMap<String, Object> params = new HashMap<>();
                params.put("date", new Date().getTime());
                // Both trace models are round-tripped through their JSON form into plain maps
                // before being sent, and "event" is set to "remove" although the payload also
                // carries nodes to add.
                params.put("add", SerializationUtils.fromJsonString(addNodeData.toData(), Map.class));
                params.put("remove", SerializationUtils.fromJsonString(removeNodeData.toData(), Map.class));
                params.put("event", "remove");
                customControl.setData(params);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }

    /**
     * Rebuilds the last plain node clicked from the page cache; nothing else writes this key, so
     * label clicks before any node click have no node to read.
     */
    private Node getCurrentSelectNode() {
        String currentSelectNodeJson = getView().getPageCache().get("currentSelectNode");
        return JSONObject.parseObject(currentSelectNodeJson, Node.class);
    }

    /**
     * Fills the info panel for one node: dimension and measure rows first, then rule or bill
     * details for business nodes, and finally the one sub-panel that matches the node's business
     * type.
     */
    private void initNodeInfoFlex(Node node) {
        Long modelId = Long.parseLong(node.getModelId());
        Long dataId = Long.parseLong(node.getDataId());
        Long subExecLogId = Long.parseLong(node.getSubExecLogId());
        String measureNumber = node.getData().getMeasureNumber();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        DataReviewBusinessTypeEnum businessType = DataReviewBusinessTypeEnum.getEnumByCode(node.getData().getTypeValue());
        // Detail nodes show the detail row's own values; only business detail nodes also load the
        // rule or bill that produced them.
        if (businessType.isDetail()) {
            DetailDataTracer detailDataTracer = DetailDataTracer.create(model);
            DynamicObject detail = detailDataTracer.queryDetailById(dataId);
            initDetailBaseInfo(model, detail, measureNumber);
            if(businessType.isBusinessDetail()){
                // 只有业务行的明细才需要去查询规则执行日志
                initDataBusinessInfo(subExecLogId,detail,businessType);
            }
        } else if (businessType.isSummary()) {
            // Plain summary nodes need the parent bill id so the measure total can be restricted to
            // the same details that the drill-down shows; a business summary node may lack it and
            // does not use it.
            Long parentBillId = businessType.isBusinessSummary() ? null : Long.parseLong(node.getParentBillId());
            initSummaryBaseInfo(model,dataId,subExecLogId,parentBillId,measureNumber,businessType);
            // A business summary loads its summary row a second time here so that derivation and
            // compute views can read dimension values from it.
            if(businessType.isBusinessSummary()){
                SummaryDataTracer summaryDataTracer = SummaryDataTracer.create(modelId);
                DynamicObject summaryData = summaryDataTracer.querySummaryData(dataId, null);
                initDataBusinessInfo(subExecLogId,summaryData,businessType);
            }

        }
        // All four sub-panels are hidden before one is shown, so a panel left visible by an
        // earlier click cannot linger. This also re-shows computeflex after updateComputeInfoView,
        // because that method sets it visible before these lines hide it.
        this.getView().setVisible(Boolean.FALSE, "ruleflex");
        this.getView().setVisible(Boolean.FALSE, "adjustflex");
        this.getView().setVisible(Boolean.FALSE, "generateflex");
        this.getView().setVisible(Boolean.FALSE, "computeflex");
        // 按业务类型显示对应的信息面板
        if (businessType.isShare() || businessType.isDerivation()) {
            this.getView().setVisible(Boolean.TRUE, "ruleflex");
        } else if (businessType.isAdjust() || businessType.isAmortize()) {
            this.getView().setVisible(Boolean.TRUE, "adjustflex");
        } else  if(businessType.isGenerate()){
            this.getView().setVisible(Boolean.TRUE, "generateflex");
        }else  if (businessType.isCompute()){
            this.getView().setVisible(Boolean.TRUE, "computeflex");
        }
    }

    /**
     * Rebuilds the rule or bill section for a business node. Source and target entries are emptied
     * first, because the per-type fillers create fresh rows and write them by index from 0. Titles
     * are set only for the rule and adjust panels; generate and compute leave the title empty and
     * do not update it.
     */
    private void initDataBusinessInfo(Long subExecLogId, DynamicObject modelData, DataReviewBusinessTypeEnum businessType) {
        IDataModel model = this.getModel();
        // Entry rows are deleted and recreated between beginInit and endInit, the model's
        // initialisation bracket, and the updateAllocationRuleView and updateDerivationRuleView
        // fillers write their rows inside it.
        model.beginInit();
        model.deleteEntryData("sourceentry");
        model.deleteEntryData("targetentry");
        // Stays empty for generate, compute and any unlisted type; those types never reach
        // updateControlMetadata below, so the empty title is not applied.
        String ruleTitle = "";
        switch (businessType) {
            case DERIVATION_OFF_DETAIL:
            case DERIVATION_DETAIL:
            case DERIVATION_SUMMARY:
                ruleTitle = ResManager.loadKDString("推导信息", "PADataTraceCustomControlFormPlugin_0", "fi-pa-formplugin", new Object[0]);
                updateDerivationRuleView(subExecLogId, modelData);
                break;
            case SHARE_OFF_DETAIL:
            case SHARE_DETAIL:
            case SHARE_SUMMARY:
                ruleTitle = ResManager.loadKDString("分摊信息", "PADataTraceCustomControlFormPlugin_4", "fi-pa-formplugin", new Object[0]);
                updateAllocationRuleView(subExecLogId);
                break;
            case ADJUST_OFF_DETAIL:
            case ADJUST_DETAIL:
            case ADJUST_SUMMARY:
                ruleTitle = ResManager.loadKDString("调整信息", "PADataTraceCustomControlFormPlugin_13", "fi-pa-formplugin", new Object[0]);
                updateAdjustInfoView(subExecLogId);
                break;
            case AMORTIZE_OFF_DETAIL:
            case AMORTIZE_DETAIL:
            case AMORTIZE_SUMMARY:
                ruleTitle = ResManager.loadKDString("摊销信息", "PADataTraceCustomControlFormPlugin_14", "fi-pa-formplugin", new Object[0]);
                updateAmortizeInfoView(subExecLogId);
                break;
            case GENERATE_DETAIL:
            case GENERATE_SUMMARY:
                updateGenerateInfoView(subExecLogId);
                break;
            case COMPUTE_DETAIL:
            case COMPUTE_SUMMARY:
                updateComputeInfoView(subExecLogId,modelData);
                break;
            default:
                break;
        }
        // The title is applied after endInit and only to the panel that initNodeInfoFlex will show
        // for this type.
        model.endInit();
        Map<String, Object> param = new HashMap<>(1);
        param.put("text", new LocaleString(ruleTitle));
        if (businessType.isShare() || businessType.isDerivation()) {
            this.getView().updateControlMetadata("ruleflex", param);
        } else if (businessType.isAdjust() || businessType.isAmortize()) {
            this.getView().updateControlMetadata("adjustflex", param);
        }
    }

    /**
     * Shows a derivation rule: its name, the derivation mode, the mode's source (mapping table
     * base data or mapping relationship name, nothing for custom), and one row per source and
     * target dimension. Each row pairs a dimension name with that dimension's value in the node's
     * data row.
     */
    private void updateDerivationRuleView(Long subExecLogId, DynamicObject modelData) {
        setLableText("modelabel", ResManager.loadKDString("推导方式", "PADataTraceCustomControlFormPlugin_1", "fi-pa-formplugin", new Object[0]));
        setLableText("sourcelabel", ResManager.loadKDString("源维度", "PADataTraceCustomControlFormPlugin_6", "fi-pa-formplugin", new Object[0]));
        setLableText("targetlabel", ResManager.loadKDString("目标维度", "PADataTraceCustomControlFormPlugin_7", "fi-pa-formplugin", new Object[0]));
        PADerivationRuleInfoDTO derivationRuleInfoDTO = DataTraceHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
        setLableText("rulelabel", derivationRuleInfoDTO.getBusinessRuleName());
        DerivationTypeEnum derivationModeEnum = derivationRuleInfoDTO.getDerivationModeEnum();
        // The mode's display name is read from the "derivationmode" combo of pa_derivationrule, so
        // it follows that combo's localized text.
        setLableText("label_name", DataTraceHelper.parseEntityComboPropName(derivationModeEnum.getType(), "pa_derivationrule", "derivationmode"));
        String derivationModeTag = "";
        switch (derivationModeEnum) {
            case DERIVATION_MAPPING_TABLE:
                derivationModeTag = derivationRuleInfoDTO.getSourceBaseData().getString("name");
                break;
            case DERIVATION_MAPPING_RELATIONSHIP:
                derivationModeTag = derivationRuleInfoDTO.getMappingRelationship().getString("name");
                break;
            case DERIVATION_CUSTOM:
                derivationModeTag = "";
                break;
            default:break;
        }
        setLableText("label_value", derivationModeTag);
        // An empty or null dimension list leaves the entry with no rows, because
        // initDataBusinessInfo already cleared it.
        List<DynamicObject> sourceDimensionList = derivationRuleInfoDTO.getSourceDimensionList();
        if (!CollectionUtils.isEmpty(sourceDimensionList)) {
            // Rows are created in bulk and filled by position; row i always belongs to list item
            // i, which holds only because the entry was emptied first.
            this.getModel().batchCreateNewEntryRow("sourceentry",sourceDimensionList.size());
            DynamicObjectCollection sourceEntryEntity = this.getModel().getEntryEntity("sourceentry");
            DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
            DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");
            for (int i = 0; i < sourceDimensionList.size(); i++) {
                DynamicObject sourceDimension = sourceDimensionList.get(i);
                DynamicObject sourceEntry = sourceEntryEntity.get(i);
                sourceName.setValueFast(sourceEntry,sourceDimension.getString("name"));
                // The value comes from the data row passed in, either a detail or a summary row,
                // so the displayed values match the selected node rather than the rule definition.
                sourceValue.setValueFast(sourceEntry,DataTraceHelper.translateDataValueToDimensionValue(sourceDimension, modelData));
            }
        }

        List<DynamicObject> targetDimensionList = derivationRuleInfoDTO.getTargetDimensionList();
        if (!CollectionUtils.isEmpty(targetDimensionList)){
            this.getModel().batchCreateNewEntryRow("targetentry",targetDimensionList.size());
            DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("targetentry");
            DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
            DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
            for (int i = 0; i < targetDimensionList.size(); i++) {
                DynamicObject targetDimension = targetDimensionList.get(i);
                DynamicObject targetEntry = targetEntryEntity.get(i);
                targetName.setValueFast(targetEntry,targetDimension.getString("name"));
                targetValue.setValueFast(targetEntry,DataTraceHelper.translateDataValueToDimensionValue(targetDimension, modelData));
            }
        }
    }


    /**
     * Shows a share rule: the rule's name, the share type, the basis it shares by (factor, measure
     * or index name; nothing for average and fixed), then one row per sender and one per receiver
     * dimension. Each row's value text depends on that dimension's condition code.
     */
    private void updateAllocationRuleView(Long subExecLogId) {
        setLableText("modelabel", ResManager.loadKDString("分摊方式", "PADataTraceCustomControlFormPlugin_5", "fi-pa-formplugin", new Object[0]));
        setLableText("sourcelabel", ResManager.loadKDString("发送方条件", "PADataTraceCustomControlFormPlugin_2", "fi-pa-formplugin", new Object[0]));
        setLableText("targetlabel", ResManager.loadKDString("接收方条件", "PADataTraceCustomControlFormPlugin_3", "fi-pa-formplugin", new Object[0]));

        PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
        setLableText("rulelabel", shareRuleInfoDTO.getBusinessRuleName());
        ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();
        // The share type's display name is taken from the "receiverule" combo of pa_sharerulenew.
        setLableText("label_name", DataTraceHelper.parseEntityComboPropName(shareTypeEnum.getType(), "pa_sharerulenew", "receiverule"));
        String allocationModeTag = "";
        switch (shareTypeEnum) {
            case SHARE_FACTOR:
                allocationModeTag = shareRuleInfoDTO.getShareFactor().getString("name");
                break;
            case SHARE_SUBJECT:
                allocationModeTag = shareRuleInfoDTO.getMeasure().getString("name");
                break;
            case SHARE_AVG:
            case SHARE_FIXED:
                allocationModeTag = "";
                break;
            case SHARE_INDEX:
                allocationModeTag = shareRuleInfoDTO.getFasIndex().getString("name");
                break;
            default:break;
        }
        setLableText("label_value", allocationModeTag);

        // Each tuple holds the dimension object, a condition code and a value text; a row is
        // created for every tuple even when the code matches no case, and such rows keep an empty
        // value.
        List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos = shareRuleInfoDTO.getSendDimensionInfos();
        if (!CollectionUtils.isEmpty(sendDimensionInfos)) {
            this.getModel().batchCreateNewEntryRow("sourceentry",sendDimensionInfos.size());
            DynamicObjectCollection sourceEntryEntity = this.getModel().getEntryEntity("sourceentry");
            DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
            DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");

            for (int i = 0; i < sendDimensionInfos.size(); i++) {
                ThreeTuple<DynamicObject, String, String> sendDimensionInfo = sendDimensionInfos.get(i);
                DynamicObject sourceEntry = sourceEntryEntity.get(i);
                sourceName.setValueFast(sourceEntry,sendDimensionInfo.item1.getString("name"));
                // Code "A" shows the value text as is, "B" wraps it in the localized "not in %s"
                // pattern, and C, D and E show only the condition's combo name.
                switch (sendDimensionInfo.item2) {
                    case "A":
                        sourceValue.setValueFast(sourceEntry,sendDimensionInfo.item3);
                        break;
                    case "B":
                        sourceValue.setValueFast(sourceEntry,String.format(ResManager.loadKDString("不在%s中", "PADataTraceCustomControlFormPlugin_9", "fi-pa-formplugin", new Object[0]), sendDimensionInfo.item3));
                        break;
                    case "C":
                    case "D":
                    case "E":
                        // The condition name is looked up from the sender entry's "combofield"
                        // combo items by value; if no item matches, an empty LocaleString is
                        // shown.
                        ComboProp sendDimensionConditionCombo = (ComboProp)((EntryProp)EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("sendentryentity")).getDynamicCollectionItemPropertyType().getProperty("combofield");
                        LocaleString conditionName =  sendDimensionConditionCombo.getComboItems().stream().filter(item -> item.getValue().equals(sendDimensionInfo.item2)).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                        sourceValue.setValueFast(sourceEntry,conditionName.toString());
                        break;
                    default:
                        break;
                }
            }
        }
        
        // Receiver rows follow the sender pattern but handle only "A" and the combo codes "D" and
        // "E", looked up in the receiver entry's "comboreceive" combo.
        List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos = shareRuleInfoDTO.getReceiveDimensionInfos();
        if (!CollectionUtils.isEmpty(receiveDimensionInfos)){
            this.getModel().batchCreateNewEntryRow("targetentry",receiveDimensionInfos.size());
            DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("targetentry");
            DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
            DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
            for (int i = 0; i < receiveDimensionInfos.size(); i++) {
                ThreeTuple<DynamicObject, String, String> receiveDimensionInfo = receiveDimensionInfos.get(i);
                DynamicObject targetEntry = targetEntryEntity.get(i);
                targetName.setValueFast(targetEntry,receiveDimensionInfo.item1.getString("name"));
                switch (receiveDimensionInfo.item2) {
                    case "A":
                        targetValue.setValueFast(targetEntry, receiveDimensionInfo.item3);
                        break;
                    case "D":
                    case "E":
                        ComboProp receiveDimensionConditionCombo = (ComboProp)((EntryProp)EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiveentryentity")).getDynamicCollectionItemPropertyType().getProperty("comboreceive");
                        LocaleString conditionName = receiveDimensionConditionCombo.getComboItems().stream().filter(item -> item.getValue().equals(receiveDimensionInfo.item2)).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                        targetValue.setValueFast(targetEntry,conditionName.toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adjust bills fill only two of the three shared adjust fields, so the third panel is hidden;
     * the bill number lands on "billlabel", which click resolves to the same bill through
     * buildHyperLinkDTO.
     */
    private void updateAdjustInfoView(Long subExecLogId) {
        AdjustBillReviewDTO adjustBillDTO = DataTraceHelper.getAdjustBillInfoBySubExecLogId(subExecLogId);
        setLableText("adjustlabel1", ResManager.loadKDString("调整原因", "PADataTraceCustomControlFormPlugin_17", "fi-pa-formplugin", new Object[0]));
        this.getModel().setValue("adjustcontent1", adjustBillDTO.getAdjustReason());
        setLableText("adjustlabel2", ResManager.loadKDString("调整单类型", "PADataTraceCustomControlFormPlugin_18", "fi-pa-formplugin", new Object[0]));
        this.getModel().setValue("adjustcontent2", adjustBillDTO.getAdjustTypeDesc());
        this.getView().setVisible(false, "adjustpanel3");
        setLableText("viewbilllabel", ResManager.loadKDString("查看调整单据", "PADataTraceCustomControlFormPlugin_15", "fi-pa-formplugin", new Object[0]));
        setLableText("billlabel", adjustBillDTO.getBillNo());
    }

    /**
     * Amortize bills use all three fields; all three panels are made visible again, because an
     * earlier adjust node may have hidden the third.
     */
    private void updateAmortizeInfoView(Long subExecLogId) {
        AmortizeBillReviewDTO amortizeBillDTO = DataTraceHelper.getAmortizeBillInfoBySubExecLogId(subExecLogId);
        setLableText("adjustlabel1", ResManager.loadKDString("摊销方式", "PADataTraceCustomControlFormPlugin_19", "fi-pa-formplugin", new Object[0]));
        this.getModel().setValue("adjustcontent1", amortizeBillDTO.getAmortizeTypeDesc());
        setLableText("adjustlabel2", ResManager.loadKDString("开始期间", "PADataTraceCustomControlFormPlugin_20", "fi-pa-formplugin", new Object[0]));
        this.getModel().setValue("adjustcontent2", amortizeBillDTO.getStartPeriodDesc());
        setLableText("adjustlabel3", ResManager.loadKDString("摊销期间数", "PADataTraceCustomControlFormPlugin_21", "fi-pa-formplugin", new Object[0]));
        this.getModel().setValue("adjustcontent3", String.valueOf(amortizeBillDTO.getAmortizePeriodCount()));
        this.getView().setVisible(true, "adjustpanel1", "adjustpanel2", "adjustpanel3");
        setLableText("viewbilllabel", ResManager.loadKDString("查看摊销单据", "PADataTraceCustomControlFormPlugin_16", "fi-pa-formplugin", new Object[0]));
        setLableText("billlabel", amortizeBillDTO.getBillNo());
    }
    
    /**
     * A generate node shows only its business rule name; its label opens the rule through
     * buildHyperLinkDTO.
     */
    private void updateGenerateInfoView(Long subExecLogId) {
        PAGenerateRuleInfoDTO ruleInfoDTO = DataTraceHelper.getGenerateRUleInfoByExeLogId(subExecLogId);
        setLableText("rulelabel1",ruleInfoDTO.getBusinessRuleName());
    }

    /**
     * Shows a compute rule: its name, the rule object itself, one result row (store account if
     * set, plus store measure), and its scope. A condition scope is listed as rows of dimension
     * name and value. Otherwise a dimension-scope form is embedded, preset with the selected data
     * row's values for the rule's dimensions.
     */
    private void updateComputeInfoView(Long subExecLogId,DynamicObject modelData) {
        PAComputeRuleInfoDTO ruleInfoDTO = DataTraceHelper.getComputeRUleInfoByExeLogId(subExecLogId);
        setLableText("computerulelabel",ruleInfoDTO.getBusinessRuleName());
        IDataModel model = this.getModel();
        DynamicObject rule = ruleInfoDTO.getRule();
        model.setValue("computeruledata",  rule);
        // The result entry is cleared and refilled with exactly one row, so get(0) below always
        // exists.
        model.deleteEntryData("resultentry");

        model.batchCreateNewEntryRow("resultentry", 1);
        // 结果列
        DynamicObjectCollection resultEntry = model.getEntryEntity("resultentry");
        DynamicObject resultRow = resultEntry.get(0);

        // The result account is optional; without one the store account cell stays empty.
        DynamicObject account = rule.getDynamicObject("resultaccount");
        if (null!=account) {
            DynamicProperty accountProp = resultEntry.getDynamicObjectType().getProperty("storeaccount");
            accountProp.setValueFast(resultRow,account.getString("name"));
        }


        DynamicProperty measureProp = resultEntry.getDynamicObjectType().getProperty("storemeasure");
        measureProp.setValueFast(resultRow,rule.getDynamicObject("resultmeasure").getString("name") );
        
        // With a condition scope the dimension-scope container is hidden and the condition list
        // shown; otherwise the reverse. Only one of the two scope views is visible at a time.
        if(rule.getBoolean("isconditionscope")){
            DynamicObjectCollection conDimList = rule.getDynamicObjectCollection("conditiondimentry");
            model.deleteEntryData("condimensionentry");
            if(!conDimList.isEmpty()){
                model.batchCreateNewEntryRow("condimensionentry", conDimList.size());
                DynamicObjectCollection conEntry = model.getEntryEntity("condimensionentry");
                DynamicProperty dimNameProp = conEntry.getDynamicObjectType().getProperty("computedimname");
                DynamicProperty dimValProp = conEntry.getDynamicObjectType().getProperty("computedimvalue");
                for (int i = 0; i < conDimList.size() ; i++) {
                    DynamicObject conDim = conDimList.get(i);
                    DynamicObject entry = conEntry.get(i);
                    dimNameProp.setValueFast(entry,conDim.getDynamicObject("condimension").getString("name"));
                    // 条件判断的值
                    String condition = conDim.getString("concondition");
                    FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
                    String valView;
                    // A condition of ALL displays the localized word for "all" instead of the
                    // stored value; any other condition shows condimvalue unchanged.
                    if(FilterConditionEnum.ALL == conditionEnum) {
                        valView = ResManager.loadKDString("全部", "PADataTraceCustomControlFormPlugin_22", "fi-pa-formplugin", new Object[0]);
                    }else{
                        valView = conDim.getString("condimvalue");
                    }
                    dimValProp.setValueFast(entry,valView);
                }

            }
            this.getView().setVisible(false, "dimscopeflex");
            this.getView().setVisible(true, "conscopeflex");
        }else{
            // The dimension scope form opens in view mode inside the "dyndimscopeap" container
            // instead of as a separate tab.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pa_computeruledimentry");
            fsp.getOpenStyle().setTargetKey("dyndimscopeap");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.setStatus(OperationStatus.VIEW);

            Long modelId = rule.getDynamicObject("analysismodel").getLong("id");
            fsp.setCustomParam("analysismodel",modelId);
            DynamicObjectCollection dynamicObjectCollection = rule.getDynamicObjectCollection("computedimension");
            // Each computedimension row references a base data item whose number names a model
            // dimension; these numbers drive both the embedded form and the value map.
            List<String> dimList = dynamicObjectCollection.stream().map(t -> t.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
            // The map is built from modelData, which is the detail row for detail nodes and the
            // summary row for business summary nodes, so the form is preset to that node's values.
            String detailDataMap = getDetailDataMap(modelData, PAComputeRuleHelper.getDimensionList(modelId, dimList));
            fsp.setCustomParam("computedimension",dimList);
            fsp.setCustomParam("computedimensionscope_tag",detailDataMap);
            // 按维度计算，显示动态表单
            this.getView().showForm(fsp);
            this.getView().setVisible(false, "conscopeflex");
            this.getView().setVisible(true, "dimscopeflex");
        }
        this.getView().setVisible(Boolean.TRUE, "computeflex");
    }
    
    /**
     * Serializes, per dimension number, a one-element list holding the row's value: the primary
     * key for base-data dimensions, or the raw field value otherwise. Example: a base-data
     * dimension "dept" referencing key 101 and a plain dimension "memo" holding "x" give
     * {"dept":[101],"memo":["x"]}.
     */
    private String getDetailDataMap(DynamicObject detail,List<Dimension> dimensionList){
        Map<String,List<Object>> dataMap = new HashMap<>(16);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            PADimensionTypeEnum dimensionType = dimension.getDimensionType();
            // Base-data dimensions whose reference is empty are left out of the map entirely,
            // while plain dimensions are always added, even with a null value.
            if(dimensionType.isDataBaseType()){
                DynamicObject dynVal = detail.getDynamicObject(number);
                if (null != dynVal) {
                    dataMap.put(number,Collections.singletonList(dynVal.getPkValue()));
                }
            }else{
                dataMap.put(number,Collections.singletonList(detail.get(number)));
            }
        }
        return SerializationUtils.toJsonString(dataMap) ;
    }

    /**
     * Builds the base info rows for a detail node: one row per model dimension in model order,
     * then the measure rounded to its precision, then the data status. These rows go to
     * initBaseInfoEntry.
     */
    private void initDetailBaseInfo(DynamicObject anaModel, DynamicObject detailData, String measureNumber) {
        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        // Rows are keyed by display name in a LinkedHashMap, so two dimensions with the same name
        // share one row that keeps the first one's position and the later one's value.
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataTraceHelper.translateDataValueToDimensionValue(dimension, detailData);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(anaModel);
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);
        // A null measure counts as zero, so a missing value shows as 0 at the measure's precision,
        // for example "0.00" for precision 2.
        BigDecimal measureValue = (detailData.getBigDecimal(measureNumber) != null) ? detailData.getBigDecimal(measureNumber) : BigDecimal.ZERO;
        // Rounding is HALF_UP at the measure's configured precision: 12.345 with precision 2 shows
        // as 12.35.
        measureValue = measureValue.setScale(measure.getPrecision().intValue(),RoundingMode.HALF_UP);
        dimensionAndMeasureNameValueMap.put(measure.getName(), measureValue.toString());
        String dataStatusName = ResManager.loadKDString("数据来源", "PADataTraceCustomControlFormPlugin_12", "fi-pa-formplugin", new Object[0]);
        // The status code is stored as a long and narrowed to byte before the enum lookup.
        String dataStatusDesc = DataStatusEnum.getEnumByCode((byte)detailData.getLong("datastatus")).getDesc();
        dimensionAndMeasureNameValueMap.put(dataStatusName, dataStatusDesc);
        initBaseInfoEntry(dimensionAndMeasureNameValueMap);
        // A detail node has nothing further to drill into, so the detail count section is hidden.
        this.getView().setVisible(Boolean.FALSE, "detailflex");
    }

    /**
     * Builds the base info rows for a summary node: dimension values come from the summary row,
     * but the measure shown is the sum of the filtered detail rows rather than a stored total. The
     * detail count label is set from that same filtered list.
     */
    private void initSummaryBaseInfo(DynamicObject anaModel, Long summaryId, Long subExecLogId, Long parentBillId, String measureNumber, DataReviewBusinessTypeEnum businessType) {
        SummaryDataTracer summaryDataTracer = SummaryDataTracer.create(anaModel);
        // The second argument of querySummaryData is passed as null here, matching the call in
        // initNodeInfoFlex.
        DynamicObject summaryData = summaryDataTracer.querySummaryData(summaryId, null);
        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataTraceHelper.translateDataValueToDimensionValue(dimension, summaryData);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }
        
        DetailDataTracer detailDataTracer = DetailDataTracer.create(anaModel);
        // These filters mirror buildQueryDetailDTO, so the displayed total, the "%s条" count and
        // the drill-down report all cover the same detail rows; changing one filter without the
        // other breaks that agreement.
        List<DynamicObject> allDetails = null;
        if(businessType.isBusinessSummary()){
            // 排除执行日志id及之后的明细
            allDetails = detailDataTracer.filterDetailsLessThanSubExecLogId(summaryId, subExecLogId).getDetails();
        }else {
            // 包括了汇总和一般的明细，小于等于执行日志id的明细
            allDetails = detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId).getDetails();
            allDetails = detailDataTracer.filterDetailsLessEqualParentBillId(allDetails, parentBillId);
        }
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(anaModel);
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);
        // Nulls add as zero and rounding is applied once, after summing. Details 1.005 and 2 at
        // precision 2 sum to 3.005 and show as 3.01; an empty list shows 0.00.
        String measureValue = allDetails.stream().map(detail -> {
            BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
            return (detailMeasureValue != null) ? detailMeasureValue : BigDecimal.ZERO;
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(measure.getPrecision().intValue(),RoundingMode.HALF_UP).toString();
        dimensionAndMeasureNameValueMap.put(measure.getName(), measureValue);
        initBaseInfoEntry(dimensionAndMeasureNameValueMap);
        // Unlike detail nodes, summary nodes show the detail section so the count label can be
        // clicked to drill down.
        this.getView().setVisible(Boolean.TRUE, "detailflex");
        Label detailInfoLabel = (Label) this.getControl("detaillabel");
        // The count fills the localized "%s条" pattern, for example "3条" for three rows.
        detailInfoLabel.setText(String.format(ResManager.loadKDString("%s条", "PADataTraceCustomControlFormPlugin_8", "fi-pa-formplugin", new Object[0]), allDetails.size()));
    }

    /**
     * Replaces the base data entry with one row per map entry in the map's iteration order; each
     * row's name and value come from one map entry.
     */
    private void initBaseInfoEntry(Map<String, String> dimensionAndMeasureNameValueMap) {
        IDataModel model = this.getModel();
        // Old rows are deleted before beginInit, and the new rows are created and filled inside
        // the initialisation bracket.
        this.getModel().deleteEntryData("basedataentry");
        model.beginInit();
        this.getModel().batchCreateNewEntryRow("basedataentry", dimensionAndMeasureNameValueMap.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("basedataentry");
        // Reading the row type from row 0 requires a non-empty map; both callers always add at
        // least the measure row.
        DynamicObjectType baseDataEntryType = entryEntity.get(0).getDynamicObjectType();
        int index = 0;
        // The index walks the map in insertion order, so row n receives the n-th entry, which puts
        // dimensions first, then the measure, then any status row.
        for (Map.Entry<String, String> entry : dimensionAndMeasureNameValueMap.entrySet()) {
            DynamicObject dynamicObject = entryEntity.get(index);
            baseDataEntryType.getProperty("dimensionname").setValueFast(dynamicObject, entry.getKey());
            baseDataEntryType.getProperty("dimensionvalue").setValueFast(dynamicObject, entry.getValue());
            index++;
        }
        model.endInit();
    }

    /**
     * 设置标签内容
     *
     * @param lableName
     * @param text
     */
    private void setLableText(String lableName, String text) {
        // The control under the key is cast to Label, so the key must name a label on this form or
        // a ClassCastException follows.
        Label label = (Label) this.getControl(lableName);
        label.setText(text);
    }

    /**
     * 打开明细界面
     * @param sourceFormPlugin
     * @param queryDetailDTO
     */
    private void showDataDetailForm(AbstractFormPlugin sourceFormPlugin, FAFDataQueryDetailDTO queryDetailDTO) {
        // Model and summary ids of 0 are rejected, since the report has nothing to query without
        // them.
        if (sourceFormPlugin == null || queryDetailDTO == null
                || queryDetailDTO.getModelId() == 0
                || queryDetailDTO.getSummaryId() == 0) {
            throw new KDBizException("show form params is invalid");
        }
        ReportShowParameter parameter = new ReportShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        customParams.put("analysis_model", queryDetailDTO.getModelId());
        customParams.put("summaryid", queryDetailDTO.getSummaryId());

        // buildQueryDetailDTO sets only model, summary and detail ids, so these three keys carry
        // whatever the DTO holds for them by default.
        customParams.put("subexeclogid", queryDetailDTO.getSubExecLogId());
        customParams.put("shownumber", queryDetailDTO.isShowNumber());
        customParams.put("datarange", queryDetailDTO.getDataRange());
        customParams.put("detailids", queryDetailDTO.getDetailIds());

        // The report opens in a new main tab, and the detail ids limit it to the rows that were
        // counted on the panel.
        parameter.setFormId("faf_data_query_d");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        sourceFormPlugin.getView().showForm(parameter);
    }

}
