/*
 * Sets up a data adjustment type: a header analysis system, plus entry rows that each hold an
 * analysis model, top dimensions, measures, hidden dimensions and an allowed data range. A change
 * to the system, or to a row's existing model, opens a confirmation. The change travels as JSON to
 * confirmCallBack, which either clears the dependent data or puts the old value back.
 * beforeF7Select limits every row lookup to the chosen system and that row's model. The data range
 * is edited in a dialog opened by click, and its result comes back through closedCallBack. Each
 * row-level step reads the grid's focused row.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.conf.DataConditionDialogPlugin;
import kd.fi.pa.dto.ChangeDataDTO;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 数据调整类型配置表单插件
 *
 */
public class DataadjustTypeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    //字段标识
    private static final String FIELD_ANALYSIS_SYSTEM = "analysissystem";
    private static final String ENTRY_CONFIG_INFO = "entryentity";
    private static final String ENTRY_F_CHECKCONDITION_DESC = "checkconditiondesc";

    /**
     * The stored condition that goes with the description. It is cleared together with the
     * description and the tag, so the three stay consistent.
     */
    private static final String ENTRY_F_CHECKCONDITION = "checkcondition";

    private static final String ENTRY_F_CHECKCONDITION_TAG = "checkcondition_tag";
    private static final String ENTRY_F_ANALMODEL = "analmodel";
    private static final String ENTRY_F_DIMENSION = "dimension";
    private static final String ENTRY_F_HIDE_DIM = "hide_dim";
    private static final String ENTRY_F_MEASURE = "measure";

    /**
     * Action id of the data range dialog; closedCallBack only accepts returned data that carries
     * this id.
     */
    private static final String ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";
    /**
     * Both confirmations share this one id; confirmCallBack tells them apart by the DTO's property
     * name.
     */
    private static final String CALLBACKID_CHANGEDATA = "callbackid_changedata";

    /**
     * One listener, this plugin, serves all four lookups; beforeF7Select branches on the property
     * name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ENTRY_F_CHECKCONDITION_DESC);
        BasedataEdit analModel = this.getControl(ENTRY_F_ANALMODEL);
        analModel.addBeforeF7SelectListener(this);
        BasedataEdit dim = this.getControl(ENTRY_F_DIMENSION);
        dim.addBeforeF7SelectListener(this);
        BasedataEdit hideDim = this.getControl(ENTRY_F_HIDE_DIM);
        hideDim.addBeforeF7SelectListener(this);
        BasedataEdit mea = this.getControl(ENTRY_F_MEASURE);
        mea.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long id = (Long) model.getValue("id");
        // A null or zero id means a new record. A saved record that is referenced elsewhere as
        // pa_dataadjusttype gets its number and analysis system locked.
        if(id!=null && id!=0L) {
           //单据非新增，判断是否被引用，不能修改
        view.setEnable(!BaseDataRefrenceHelper.isRefrenced("pa_dataadjusttype",id), "number",FIELD_ANALYSIS_SYSTEM);

        }
        OperationStatus status = view.getFormShowParameter().getStatus();
        //如果是查看 界面部分内容隐藏
        if (OperationStatus.VIEW.equals(status)) {
            view.setVisible(false, "operatepanel");
        }
    }
    /**
     * The new value is already in the model when this runs; the confirmation only decides whether
     * it stays or is rolled back in confirmCallBack.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Holds the property name with its old and new values. It is serialized as the
        // confirmation's custom value so that confirmCallBack can rebuild it.
        ChangeDataDTO changeDataDTO = new ChangeDataDTO(propName,e.getChangeSet());
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_CHANGEDATA,this);
        String msg = "";
        switch (propName){
            case FIELD_ANALYSIS_SYSTEM:
                // With no entry rows there is nothing to clear, so the new system is kept without
                // asking.
                if(this.getModel().getEntryRowCount(ENTRY_CONFIG_INFO)==0) return;
                msg = ResManager.loadKDString("切换分析体系会清空配置内容，是否继续？","DataadjustTypeFormPlugin_0","fi-pa-formplugin");
                this.getView().showConfirm(msg,null, MessageBoxOptions.OKCancel, ConfirmTypes.Save,listener, null, SerializationUtils.toJsonString(changeDataDTO));
                break;
            case ENTRY_F_ANALMODEL:
               // A blank old value means this is the row's first model, so no confirmation is
               // shown.
               if(StringUtils.isNotBlank(changeDataDTO.getOldValue())){
                    //提示切换分析模型
                   //切换分析模型后，会清空该分录行的“置顶显示的维度”、“置顶显示的度量”、“允许调整的数据范围”等配置信息，请确认是否继续。
                   msg = ResManager.loadKDString("切换分析模型后，会清空该分录行的“置顶显示的维度”、“置顶显示的度量”、“允许调整的数据范围”等配置信息，请确认是否继续。","DataadjustTypeFormPlugin_1","fi-pa-formplugin");
                   this.getView().showConfirm(msg,null, MessageBoxOptions.OKCancel, ConfirmTypes.Save,listener, null, SerializationUtils.toJsonString(changeDataDTO));
                   // On a switch the hidden dimensions follow the new model only once the user
                   // agrees, in confirmCallBack; otherwise the row keeps its own.
                   break;
                }
               // The row's first model fills its hidden dimensions right away.
               fillDefaultHideDim(e);
                break;
                case ENTRY_F_CHECKCONDITION_DESC:
                // Emptying the description by hand also drops the stored condition and its tag.
                if(StringUtils.isBlank(changeDataDTO.getNewValue())){
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION,null);
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION_TAG,null);
                }
                break;
                default:
                    break;
        }
    }

    /**
     * Handles both confirmations. On Yes the dependent data is cleared; on any other answer the
     * previous value is put back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        //切换分析体系和分析模型
        if (CALLBACKID_CHANGEDATA.equals(callBackId)) {
            String customVaule = event.getCustomVaule();
            ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // Values written between beginInit and endInit do not fire propertyChanged again.
                // Without this, clearing or restoring fields would raise the same confirmation
                // again.
                this.getModel().beginInit();
                //清空分录数据

                if(FIELD_ANALYSIS_SYSTEM.equalsIgnoreCase(dto.getPropName())){
                    // A new analysis system empties every row, because each row's model depends on
                    // the system.
                    this.getModel().deleteEntryData(ENTRY_CONFIG_INFO);
                }else if (ENTRY_F_ANALMODEL.equalsIgnoreCase(dto.getPropName())){
                    //清空置顶显示的维度 置顶显示的度量 允许调整的数据范围
                    Map<?, ?> newValue = (Map<?, ?>) dto.getNewValue();
                    if(newValue!=null){
                        this.getModel().setValue(ENTRY_F_ANALMODEL,newValue.get("id"));
                    }else{
                        this.getModel().setValue(ENTRY_F_ANALMODEL,null);
                    }
                    // The dimension, measure and data range fields are cleared, and the hidden
                    // dimensions are refilled from the new model's defaults.
                    this.getModel().setValue(ENTRY_F_DIMENSION,null);
                    this.getModel().setValue(ENTRY_F_MEASURE,null);
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION,null);
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION_DESC,null);
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION_TAG,null);
                    fillDefaultHideDim(this.getFocusRowIndex());
                }
                this.getModel().endInit();
                // Values written in init mode raised no change events, so the grid is refreshed
                // explicitly.
                this.getView().updateView(ENTRY_CONFIG_INFO);

            } else {
                Object oldValue = dto.getOldValue();
                if (FIELD_ANALYSIS_SYSTEM.equalsIgnoreCase(dto.getPropName())) {
                    this.getModel().beginInit();
                    // A base data old value comes back as a Map, as on the Yes path; otherwise the
                    // raw old value is set as it is.
                    if (oldValue instanceof Map) {
                        this.getModel().setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"));
                    } else {
                        this.getModel().setValue(dto.getPropName(), oldValue);
                    }
                    this.getModel().endInit();
                    this.getView().updateView(FIELD_ANALYSIS_SYSTEM);
                } else if (ENTRY_F_ANALMODEL.equalsIgnoreCase(dto.getPropName())) {
                    // The row that gets restored is the focused row when the user answers, not the
                    // row index recorded in the change set.
                    int currentIndex = this.getFocusRowIndex();
                    this.getModel().beginInit();
                    if (oldValue instanceof Map) {
                        this.getModel().setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"), currentIndex);
                    } else {
                        this.getModel().setValue(dto.getPropName(), oldValue, currentIndex);
                    }
                    this.getModel().endInit();
                    this.getView().updateView(ENTRY_CONFIG_INFO);
                }
            }
        }
    }


    /**
     * Narrows each lookup's list. The analysis model lookup needs a system to be chosen; the
     * dimension, measure and hidden dimension lookups need the focused row's model and are
     * cancelled with a tip if it is missing.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
            String key = evt.getProperty().getName();
            int idx = this.getFocusRowIndex();
            Long analSysId = (Long) this.getModel().getValue("analysissystem_id");
            Long analModelId = (Long) this.getModel().getValue("analmodel_id",idx);
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            //选择分析模型时排除已经选取过的 分析模型
            DynamicObjectCollection configCols = this.getModel().getEntryEntity(ENTRY_CONFIG_INFO);
            // Gathers the model ids already used across all rows, the focused row included. For
            // example, rows holding models 10 and 20 make the model lookup hide 10 and 20.
            Set<Long> existModelIds = new HashSet<>(configCols.size());
            for (DynamicObject dynamicObject : configCols) {
                long modelId = dynamicObject.getLong("analmodel_id");
                existModelIds.add(modelId);
            }
            QFilter filter = null;

            if(ENTRY_F_ANALMODEL.equalsIgnoreCase(key)){
                if (analSysId == null || analSysId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。","DataadjustTypeFormPlugin_2","fi-pa-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // Keeps only models of the chosen system that are not used yet, that satisfy
                // tableCreatedQFilter, and that pass the period filter from PARuleHelper.
                filter = new QFilter("analysis_system", "=", analSysId).
                        and("id","not in",existModelIds).
                        and(AnalysisModelTable.tableCreatedQFilter().and(PARuleHelper.getOnlyPeriodFilter()));
            }else if(ENTRY_F_DIMENSION.equalsIgnoreCase(key)){
              if (analModelId == null || analModelId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择该分录行的“分析模型”。","DataadjustTypeFormPlugin_3","fi-pa-formplugin"));
                evt.setCancel(true);
                return;
               }
                // Limits the list to the system's dimensions whose ids belong to the row's model,
                // leaving out its organisation and period dimensions. For example, a model with
                // org, period, product and customer offers only product and customer. If no ids
                // remain, only the system filter applies.
                filter = new QFilter("system", "=",analSysId);
                List<Long> dimIdList = new ArrayList<>();
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analModelId, "pa_analysismodel");
                AnalysisModelDimension dimension = new AnalysisModelDimension(analysisModel);
                Map<String, Dimension> dimensionMap = dimension.getDimensionMap();
                for (Map.Entry<String, Dimension> entry : dimensionMap.entrySet()) {
                    String k = entry.getKey();
                    if(!k.equalsIgnoreCase(dimension.getOrgDim().getNumber()) && !k.equalsIgnoreCase(dimension.getPeriodDim().getNumber())){
                        Dimension v = entry.getValue();
                        dimIdList.add(v.getId());
                    }
                }
                if (!dimIdList.isEmpty()) {
                    filter.and(new QFilter("id", "in", dimIdList));
                }
                //过滤日期类型维度
                filter.and(PADimensionHelper.getNoDateTimeDimFilter());

            }else if(ENTRY_F_MEASURE.equalsIgnoreCase(key)){
                if (analModelId == null || analModelId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择该分录行的“分析模型”。","DataadjustTypeFormPlugin_3","fi-pa-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // Measures are matched by number against the model's ordered measure number list,
                // not by id.
                filter = new QFilter("system", "=",analSysId);
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analModelId, "pa_analysismodel");
                AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(analysisModelObj);
                List<String> meaNumberList = analysisModelMeasure.getOrdMeasureNumberList();
                filter.and(new QFilter("number", "in", meaNumberList));
            }
        else if(ENTRY_F_HIDE_DIM.equalsIgnoreCase(key)) {
            // Works like the dimension branch, also leaving out organisation and period, but
            // without the date type filter.
            if (analModelId == null || analModelId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择该分录行的“分析模型”。", "DataadjustTypeFormPlugin_3", "fi-pa-formplugin"));
                evt.setCancel(true);
                return;
            }
            filter = new QFilter("system", "=", analSysId);
            List<Long> dimIdList = new ArrayList<>();
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analModelId, "pa_analysismodel");
            AnalysisModelDimension dimension = new AnalysisModelDimension(analysisModel);
            Map<String, Dimension> dimensionMap = dimension.getDimensionMap();
            for (Map.Entry<String, Dimension> entry : dimensionMap.entrySet()) {
                String k = entry.getKey();
                if (!k.equalsIgnoreCase(dimension.getOrgDim().getNumber()) && !k.equalsIgnoreCase(dimension.getPeriodDim().getNumber())) {
                    Dimension v = entry.getValue();
                    dimIdList.add(v.getId());
                }
            }
            if (!dimIdList.isEmpty()) {
                filter.and(new QFilter("id", "in", dimIdList));
            }
        }
            // The filter stays null when the key matches no branch, and the list parameter is then
            // left as it is.
            if(filter!=null) {
                param.getListFilterParameter().setFilter(filter);
            }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Opens the data range dialog for the focused row. The dialog gets the model key and has
        // the model's period dimension number excluded, so the period cannot be used in a range.
        if(key.equals(ENTRY_F_CHECKCONDITION_DESC)){
            int idx = this.getFocusRowIndex();
            DynamicObject analModelObj = (DynamicObject) this.getModel().getValue(ENTRY_F_ANALMODEL, idx);
            if(analModelObj==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择该分录行的“分析模型”。","DataadjustTypeFormPlugin_3","fi-pa-formplugin"));
            }else{
                try {
                    DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analModelObj.getPkValue(), "pa_analysismodel");
                    AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
                    String periodNumber = analysisModelDimension.getPeriodDim().getNumber();
                    // pickValue reads the row's current description and tag, so the dialog opens
                    // with the range already set.
                    TagTextFiledData data = new TagTextFiledData(ENTRY_F_CHECKCONDITION_DESC, ENTRY_F_CHECKCONDITION_TAG).pickValue(this.getModel(), ENTRY_CONFIG_INFO);
                    data.getParams().put("model", analModelObj.getPkValue());
                    data.getParams().put("exclude", Collections.singletonList(periodNumber));
                    data.setCaption(ResManager.loadKDString("数据范围设定", "DataadjustTypeFormPlugin_5", "fi-pa-formplugin"));
                    DataConditionDialogPlugin.openBy(this, data, ACTIONID_SET_VALUE_BYDIALOG);
                }catch (Exception ex){
                    ViewHelper.showTip(this.getView(), ex);
                }
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // fillValue writes the chosen description and tag back into the model. Nothing happens
        // when the dialog returns no data.
        if (ACTIONID_SET_VALUE_BYDIALOG.equals(actionId) && event.getReturnData()!=null) {
            TagTextFiledData data = (TagTextFiledData) event.getReturnData();
            if(data!= null){
                data.fillValue(this.getModel());
            }

        }
    }

    /**
     * The focused row of the entry grid. beforeF7Select, click and the cancel path of
     * confirmCallBack all assume this is the row being edited.
     */
    protected int getFocusRowIndex() {
        EntryGrid entryGrid = this.getControl(ENTRY_CONFIG_INFO);
        return entryGrid.getEntryState().getFocusRow();
    }

    /** Fills the changed row (the first change set entry's row) as below. */
    private void fillDefaultHideDim(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // 选中行
        int rowIndex = changeData.getRowIndex();
        fillDefaultHideDim(rowIndex);
    }

    /**
     * Fills a row's hidden dimensions from its model's defaults. It loads the row's model, then
     * clears the field. It keeps
     * the dimension entries flagged dim_default_hide whose necessity is not ORG, loads those
     * pa_dimension records and writes them to the row. For example, dimensions A (hidden), Org
     * (hidden, ORG) and B (shown) give just A.
     */
    private void fillDefaultHideDim(int rowIndex) {
        // 查询模型
        DynamicObjectCollection entryConfigInfo = this.getModel().getEntryEntity(ENTRY_CONFIG_INFO);
        DynamicObject selectRow = entryConfigInfo.get(rowIndex);
        Long selectModelId = selectRow.getLong("analmodel_id");
        QFilter[] filters = new QFilter[] {new QFilter("id", "in",selectModelId)};
        DynamicObject analysisObject = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel", filters);
        this.getModel().setValue(ENTRY_F_HIDE_DIM, null);
        // If the model cannot be loaded, for instance because the model was cleared, the field is
        // left empty.
        if (Objects.isNull(analysisObject)) {
          return;
        }
        //维度集合
        DynamicObjectCollection dimCollection = (DynamicObjectCollection) analysisObject.get("dimension_entry");
        //默认隐藏维度
        List<Long> needHideDimIdList = dimCollection.stream().filter(dim -> dim.getBoolean("dim_default_hide"))
            //组织维度过滤，不允许选中
            .filter(dim -> DimensionNecessityEnum.ORG != DimensionNecessityEnum.getEnum(dim.getString("necessity_dim")))
            .map(o -> o.getLong("dimension_id"))
            .collect(Collectors.toList());
        //查询维度
        QFilter[] dimFilters = new QFilter[] {new QFilter("id", "in", needHideDimIdList)};
        Map<Object, DynamicObject> paDimensionMap = BusinessDataServiceHelper.loadFromCache("pa_dimension", dimFilters);
        MulBasedataDynamicObjectCollection hideDimForDisplay = new MulBasedataDynamicObjectCollection();
        for (DynamicObject hideDim: paDimensionMap.values()) {
            hideDimForDisplay.add(hideDim);
        }
        // The row and grid are only updated when at least one default hidden dimension was found.
        if (CollectionUtils.isNotEmpty(hideDimForDisplay)) {
            this.getModel().setValue(ENTRY_F_HIDE_DIM, hideDimForDisplay, rowIndex);
            this.getView().updateView(ENTRY_CONFIG_INFO);
        }
    }
}
