/*
 * Drives the editing form of a compute rule: it copies opening parameters into the model, limits
 * the F7 pickers to members of the chosen analysis model, and switches between two ways of
 * defining the compute scope. When the "isconditionscope" switch is off, the selected compute
 * dimensions are edited in an embedded template form. That form's page id is kept in the page
 * cache under "dyndimpanelap" and is read back by isDynDimEntryEmpty and checkDimEntry. When the
 * switch is on, a condition entry is used, and each row's values come back from popup lists
 * through closedCallBack. Changes that would discard entered scope data first ask for
 * confirmation, and confirmCallBack then applies or reverts them. On save or submit the embedded
 * rows are validated, checked for duplicate dimension combinations and serialized into
 * "computedimensionscope_tag".
 */
package kd.fi.pa.formplugin.compute;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.enums.StatusEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.rule.PAComputeRuleHelper;

/**
 * Registers itself as the BeforeF7SelectListener of several base data fields, so every F7 list
 * opened from them passes through beforeF7Select.
 */
public class PAComputeFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    // 切换维度是否需要确认
    private boolean confirmChangeDimension = true;

    @Override
    public void afterBindData(EventObject e) {
        // processShowFormData must run before showComputeScope, because the embedded template
        // reads "analysismodel" and "computedimension", which the opening parameters may have just
        // set.
        super.afterBindData(e);

        // 初始化表单数据
        this.processShowFormData();

        // 更新计算范围显示内容
        this.showComputeScope();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 下拉列表过滤监听
        this.baseDataAddF7SelectListener("computeindex", "resultaccount", "resultmeasure", "computedimension", "condimension");

        // 增加维度值点击
        this.addClickListeners("condimvalue");

    }

    /**
     * 下拉选择查询扩展
     */
    private void baseDataAddF7SelectListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            BasedataEdit base = (BasedataEdit) this.getControl(ctlKey);
            base.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is inspected, so a batch change to several rows
        // is handled as if only its first row changed.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        if ("computedimension".equals(propertyName)) {
            this.preChangeDimension(changeData);
        } else if ("isconditionscope".equals(propertyName)) {
            this.preChangeIsConditionScope();
        } else if ("condimension".equals(propertyName) || "concondition".equals(propertyName)) {

            // A new dimension or condition for a row makes its chosen values meaningless, so both
            // the display text and the JSON id tag of that row are cleared.
            this.changeConditionDimension(changeData.getRowIndex());

        } else if ("condimvalue".equals(propertyName)) {
            String oldValue = (String) changeData.getOldValue();
            String newValue = (String) changeData.getNewValue();
            // Clearing the display text also drops the JSON tag. Otherwise clickDimValue would
            // still preselect ids that the user has removed.
            if (StringUtils.isNotEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
                model.setValue("condimensiontext_tag", null, changeData.getRowIndex());
            }
        } else if ("analysismodel".equals(propertyName) && null != changeData.getNewValue()) {
            DynamicObject analysisModel = (DynamicObject) changeData.getNewValue();
            // Keeps "accountclasstype" equal to the source entity number of the new model's
            // account dimension; addAccountF7 sets the same value before filtering.
            AnalysisModelDimension modelDimension = new AnalysisModelDimension(analysisModel.getLong("id"));
            model.setValue("accountclasstype", modelDimension.getAccountDim().getSrcEntityNum());
        }
    }

    /**
     * 条件范围开关改变前检查
     */
    private void preChangeIsConditionScope() {
        // This runs after the switch has already changed, so the value read here is the new state
        // and tells which scope data would be lost.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean isEntryNotEmpty;
        if (dataEntity.getBoolean("isconditionscope")) {
            DynamicObjectCollection computeDimensions = dataEntity.getDynamicObjectCollection("computedimension");
            // Turning the switch on discards compute-dimension data, which counts as present only
            // if the multi-select has values and the embedded template has rows.
            isEntryNotEmpty = !computeDimensions.isEmpty() && !isDynDimEntryEmpty();
        } else {
            DynamicObjectCollection conditionEntry = dataEntity.getDynamicObjectCollection("conditiondimentry");
            isEntryNotEmpty = !conditionEntry.isEmpty();
        }

        if (isEntryNotEmpty) {
            // Only asks when something would be lost. The answer returns to confirmCallBack under
            // id "isconditionscope", where No flips the switch back.
            this.getView().showConfirm(ResManager.loadKDString("开关状态发生变化，将清空计算范围的内容，请确认是否继续。", "PAComputeFormPlugin_6", "fi-pa-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("isconditionscope", this));
        } else {
            changeIsConditionScope();
        }
    }

    private void changeIsConditionScope() {
        IDataModel model = this.getModel();
        // The clearing runs between beginInit and endInit, so no change events are raised and
        // preChangeDimension is not re-entered; the explicit updateView calls then refresh the two
        // controls.
        model.beginInit();
        model.setValue("computedimension", null);
        model.deleteEntryData("conditiondimentry");
        // Drops any saved scope tag and rebuilds or hides the embedded template to match the new
        // switch state.
        changeComputeDimension();
        model.endInit();
        this.getView().updateView("computedimension");
        this.getView().updateView("conditiondimentry");
    }

    /**
     * 计算维度改变前检查
     */
    private void preChangeDimension(ChangeData changeData) {
        // 已取消确认时不再弹框
        if (!confirmChangeDimension) {
            return;
        }

        MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
        // A prompt is needed only when both the previous selection and the template rows are
        // non-empty; otherwise there is nothing to lose and the template is rebuilt directly.
        boolean hasDimEntry = !oldValue.isEmpty() && !isDynDimEntryEmpty();
        if (hasDimEntry) {
            String newVal = "";
            String oldVal = null;
            if (!newValue.isEmpty()) {
                newVal = newValue.stream().map(t -> String.valueOf(t.getLong("fbasedataid_id"))).collect(Collectors.joining(","));
            }
            if (!oldValue.isEmpty()) {
                oldVal = oldValue.stream().map(t -> String.valueOf(t.getLong("fbasedataid_id"))).collect(Collectors.joining(","));
            }

            // Packs both selections as "new;old" for the confirm dialog, e.g. new ids 11 and 12
            // with old id 11 give "11,12;11", and clearing every dimension gives ";11".
            // confirmCallBack splits on ";" to choose which list to apply.
            String customVal = newVal + ";" + oldVal;

            // customVal travels with the dialog and comes back as event.getCustomVaule() in
            // confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("更改字段将重新填写关联信息，是否确认。", "PAComputeFormPlugin_2", "fi-pa-formplugin"), null,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("computedimension", this), null, customVal);
        } else {
            changeComputeDimension();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        if ("computeindex".equals(fieldKey)) {
            // 取数指标
            this.addIndexFilter(evt);
        } else if ("resultaccount".equals(fieldKey)) {
            // 结果科目
            this.addAccountF7(evt);
        } else if ("resultmeasure".equals(fieldKey)) {
            // 结果度量
            this.addMeasureFilter(evt);
        } else if ("computedimension".equals(fieldKey)) {
            // 计算范围 排除重复添加的维度
            Set<Long> hasDimIds = dataEntity.getDynamicObjectCollection("computedimension").stream()
                    .map(t -> t.getLong("fbasedataid_id")).collect(Collectors.toSet());
            this.addDimensionFilter(evt, hasDimIds);
        } else if ("condimension".equals(fieldKey)) {
            // 条件维度 排除重复添加的维度
            Set<Long> hasConDimIds = dataEntity.getDynamicObjectCollection("conditiondimentry").stream()
                    .map(t -> t.getDynamicObject("condimension")).filter(Objects::nonNull).map(t -> t.getLong("id")).collect(Collectors.toSet());
            this.addDimensionFilter(evt, hasConDimIds);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String ctlKey = source.getKey();
        if ("condimvalue".equals(ctlKey)) {
            this.clickDimValue();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // "bosAssCallBack" is the callback set by openListView for both base data and assistant
        // data lists, so both are handled as DATABASE. "senderdimensioninfo" is the id passed when
        // the dimension info view is opened in clickDimValue.
        switch (actionId) {
            case "bosAssCallBack":
                this.callBackFormula(evt, PADimensionTypeEnum.DATABASE);
                break;
            case "otherCallBack":
                this.callBackFormula(evt,  PADimensionTypeEnum.OTHER);
                break;
            case "senderdimensioninfo":
                this.callBackFormula(evt,  PADimensionTypeEnum.DENUMS);
                break;
            default:
                break;
        }
    }

    /**
     * 二次确认回调处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        MessageBoxResult messageBoxResult = event.getResult();

        String actionId = event.getCallBackId();
        if ("computedimension".equals(actionId)) {
            //修改计算范围确认弹框内容
            String customValue = event.getCustomVaule();
            if (StringUtils.isNotEmpty(customValue)) {
                // The empty part is kept, so ";11" gives "" (clear every dimension) and "11".
                String[] split = customValue.split(";", -1);
                // The answer is stored first because the setValue below raises another change.
                // With the flag false after No, that change does not prompt again; the flag is
                // set back once the old ids are restored, so later changes ask again.
                confirmChangeDimension = MessageBoxResult.Yes == messageBoxResult;
                // For "11,12;11", Yes reapplies "11,12" and No restores "11". An empty part
                // clears the field, which rebuilds an empty template.
                customValue = confirmChangeDimension ? split[0] : split[1];
                if (StringUtils.isNotEmpty(customValue)) {
                    Long[] dimIds = Stream.of(StringUtils.split(customValue, ",")).map(Long::parseLong).toArray(Long[]::new);
                    if (confirmChangeDimension) {
                        // Removing the cached page id makes isDynDimEntryEmpty report no rows. A
                        // change raised by the following setValue then goes straight to
                        // changeComputeDimension instead of asking again.
                        this.getPageCache().remove("dyndimpanelap");
                    }
                    model.setValue("computedimension", dimIds);
                } else {
                    // Only Yes has an empty part (the old selection is never empty here).
                    this.getPageCache().remove("dyndimpanelap");
                    model.setValue("computedimension", null);
                }
                confirmChangeDimension = true;
            }
            view.updateView("computedimension");
        } else if ("isconditionscope".equals(actionId)) {
            if (MessageBoxResult.Yes == messageBoxResult) {
                this.changeIsConditionScope();
            } else {
                model.beginInit();
                // No means the switch keeps its old value. It is flipped back inside init mode so
                // propertyChanged does not run preChangeIsConditionScope again.
                model.setValue("isconditionscope", !model.getDataEntity().getBoolean("isconditionscope"));
                model.endInit();
                view.updateView("isconditionscope");
            }
        }
    }

    private void clickDimValue() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Works on the entry's current row, which is the row whose value field was clicked.
        int index = model.getEntryCurrentRowIndex("conditiondimentry");
        DynamicObject entryEntity = model.getDataEntity(true).getDynamicObjectCollection("conditiondimentry").get(index);
        long dimId = entryEntity.getLong("condimension_id");
        // A zero id means the row has no dimension yet, so there is nothing to pick values for.
        if (dimId == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAComputeFormPlugin_1", "fi-pa-formplugin"));
            return;
        }

        DynamicObject clickDimension = PADimensionHelper.loadDimension(dimId);
        if (Objects.isNull(clickDimension)) {
            view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAComputeFormPlugin_1", "fi-pa-formplugin"));
            return;
        }

        String dimensionType = clickDimension.getString("dimensiontype");
        PADimensionTypeEnum dimensionTypeEnum = PADimensionTypeEnum.getEnum(dimensionType);
        String dimTextTag = entryEntity.getString("condimensiontext_tag");
        Object[] selectedIds = null;
        Map<String, List<Object>> dimMap = null;
        // A saved JSON tag holds an "id" list; it is passed on as the preselected values of
        // whichever picker opens below.
        if (StringUtils.isNotEmpty(dimTextTag)) {
            dimMap = SerializationUtils.fromJsonString(dimTextTag, Map.class);
            List<Object> idList = dimMap.get("id");
            if (null != idList) {
                selectedIds = idList.toArray();
            }
        }

        // The dimension type decides the picker. Base data and period open a list of the source
        // entity; assistant data opens the detail list of its group. OTHER opens a free-text view
        // and DENUMS opens the dimension info view.
        switch (dimensionTypeEnum) {
            case DATABASE:
            case PERIOD:
                DynamicObject dimensionsource = clickDimension.getDynamicObject("dimensionsource");
                // The primary key of the dimension source is used directly as the form number of
                // the list to open.
                String dimBaseDataNumber = dimensionsource.getPkValue().toString();
                //打开基础资料界面
                QFilter filter = this.buildEnableStatusFilter(dimBaseDataNumber);
                //按维度类型过滤
                QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(clickDimension);
                if (!Objects.isNull(dimensionTypeQFilter)) {
                    // buildEnableStatusFilter returns null when the entity has neither "enable"
                    // nor "status". In that case the type filter is used alone, and if both are
                    // null the list opens unfiltered.
                    filter = Objects.isNull(filter) ? dimensionTypeQFilter : filter.and(dimensionTypeQFilter);
                }
                this.openListView(dimBaseDataNumber, selectedIds, filter);
                break;
            case ASSISTANTDATA:
                DynamicObject assistantSource = clickDimension.getDynamicObject("assistantsource");
                Object number = assistantSource.get("number");
                if (!Objects.isNull(number)) {
                    // Limits the assistant data list to records with enable 1 and status C whose
                    // group number equals the dimension's assistant source number.
                    QFilter qFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()).and("status", "=", StatusEnum.AUDITED.getCode());
                    qFilter.and("group.number", "=", number.toString());
                    this.openListView("bos_assistantdata_detail", selectedIds, qFilter);
                }
                break;
            case OTHER:
                String dimensionName = entryEntity.getString("condimension.name");
                String data = "";
                if (null != selectedIds) {
                    // Saved ids are shown one per line in the text view. callBackFormula turns the
                    // returned newlines back into commas.
                    data = Stream.of(selectedIds).map(Object::toString).collect(Collectors.joining("\n"));
                }
                PARuleHelper.openView(this, dimensionName, data);
                break;
            case DENUMS:
                String text = null;
                // The dimension info view gets the saved ids joined by commas, or null when
                // nothing was chosen before.
                if (null != dimMap && null != selectedIds) {
                    text = Stream.of(selectedIds).map(Object::toString).collect(Collectors.joining(","));
                }
                PARuleHelper.openDimensionInfoView(this, text, clickDimension.getLong("id"), clickDimension.getString("name"), "senderdimensioninfo", true);
                break;
            default:
                break;

        }

    }

    /**
     * 根据dimNumber放查询条件过滤
     */
    private QFilter buildEnableStatusFilter(String entityNumber) {
        // Adds a condition only for properties the entity actually has. An entity with both gives
        // enable = 1 AND status = C, one with only "status" gives status = C, and one with neither
        // gives null.
        QFilter qFilter = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties.containsKey("enable")) {
            qFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
        }
        if (properties.containsKey("status")) {
            QFilter qFilterStatus = new QFilter("status", "=", StatusEnum.AUDITED.getCode());
            if (qFilter == null) {
                qFilter = qFilterStatus;
            } else {
                qFilter = qFilter.and(qFilterStatus);
            }
        }

        return qFilter;
    }


    /**
     * 打开基础资料
     */
    private void openListView(String name, Object[] selected, QFilter filter) {
        // Opens a modal lookup list of 960 by 580 with quick filter, isolated by organization.
        // Existing ids are preselected, and the selected rows return to closedCallBack under
        // "bosAssCallBack".
        ListShowParameter para = CoreShowFormHelper.createShowListForm(name, true);
        para.setHasRight(true);
        para.setLookUp(true);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setShowQuickFilter(true);
        if (!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        para.setListFilterParameter(listFilterParameter);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));

        this.getView().showForm(para);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Only save and submit are checked, and only when the condition switch is off, because
        // only then does the scope come from the embedded template.
        if (("save".equals(operateKey) || "submit".equals(operateKey))
                        && !dataEntity.getBoolean("isconditionscope")
                        && !checkDimEntry(args)) {
            args.setCancel(true);
        }

    }

    private boolean checkDimEntry(BeforeDoOperationEventArgs args) {
        String dynDimPanelId = getPageCache().get("dyndimpanelap");
        // Without a cached template page there is nothing to validate, so the operation goes on.
        if (StringUtils.isEmpty(dynDimPanelId)) {
            return true;
        }

        // 调用的模板表单的校验
        IFormView view = this.getView();
        IFormView dynView = view.getView(dynDimPanelId);
        // Runs the template form's own "formvalidate" operation so its field rules apply before
        // its rows are read.
        OperationResult operationResult = dynView.invokeOperation("formvalidate");
        // 模板表单的校验通过
        if (operationResult.isSuccess()) {
            DynamicObject dynEntity = dynView.getModel().getDataEntity(true);
            DynamicObjectCollection showEntry = dynEntity.getDynamicObjectCollection("show_entry");
            DynamicObject dataEntity = view.getModel().getDataEntity();
            Long modelId = dataEntity.getLong("analysismodel_id");
            // Dimension numbers are taken in selection order; getDimensionList and dimEntryToMap
            // turn the template rows into one value column per dimension number.
            List<String> dimList = dataEntity.getDynamicObjectCollection("computedimension")
                    .stream().map(t -> t.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
            List<Dimension> dimensionList = PAComputeRuleHelper.getDimensionList(modelId, dimList);
            Map<String, List<Object>> dimMap = PAComputeRuleHelper.dimEntryToMap(dimensionList, showEntry);
            String repeatMsg = checkRepeatRow(dimensionList, dimMap);
            if (StringUtils.isNotEmpty(repeatMsg)) {
                args.setCancelMessage(repeatMsg);
                return false;
            }
            // 计算范围数据转为JSON后存入字段
            dataEntity.set("computedimensionscope_tag", SerializationUtils.toJsonString(dimMap));
        } else {
            // All validation messages are joined with no separator. If there are none, the
            // operation's general message is used as the cancel reason.
            String validateErrorInfo = operationResult.getValidateResult().getValidateErrors()
                    .stream().flatMap(t -> t.getAllErrorInfo().stream()).map(OperateInfo::getMessage).collect(Collectors.joining());
            if (StringUtils.isNotEmpty(validateErrorInfo)) {
                args.setCancelMessage(validateErrorInfo);
            } else {
                args.setCancelMessage(operationResult.getMessage());
            }
        }
        return operationResult.isSuccess();
    }

    private String checkRepeatRow(List<Dimension> dimensionList, Map<String, List<Object>> dimMap) {
        if (dimensionList.isEmpty()) {
            return "";
        }
        // The row count comes from the first dimension's column, so every column is expected to
        // have the same length.
        int rowSize = dimMap.get(dimensionList.get(0).getNumber()).size();
        // Scopes above 10000 rows are rejected before any grouping work is done.
        if (rowSize > 10000) {
            return ResManager.loadKDString("分录最多只允许添加1万行。", "PAComputeFormPlugin_4", "fi-pa-formplugin");
        }
        List<Tuple<String, Integer>> dataList = new ArrayList<>(rowSize);
        for (int i = 0; i < rowSize; i++) {
            StringBuilder sb = new StringBuilder();
            for (Dimension dimension : dimensionList) {
                // Each row key is its values joined by '|', e.g. values A and X give "A|X|". Rows
                // with equal keys have the same dimension combination.
                sb.append(dimMap.get(dimension.getNumber()).get(i)).append('|');
            }
            dataList.add(Tuple.create(sb.toString(), i));
        }
        // Row indexes are grouped by key, and only groups of two or more are kept. These are shown
        // 1-based, so duplicate rows 0 and 2 produce one message naming rows "1、3"; no duplicates
        // yields an empty string.
        return dataList.stream().collect(Collectors.groupingBy(t -> t.item1, Collectors.mapping(t -> t.item2, Collectors.toList())))
                .values().stream().filter(t -> t.size() > 1)
                .map(t -> t.stream().map(x -> String.valueOf(x + 1)).collect(Collectors.joining("、")))
                .map(t -> ResManager.loadKDString("第“%s”行维度组合重复，请更改。", "PAComputeFormPlugin_3", "fi-pa-formplugin", t))
                .collect(Collectors.joining());
    }

    /**
     * 计算维度数据是否为空
     */
    private boolean isDynDimEntryEmpty() {
        // Counts as empty when no template page is cached, when the page's view cannot be found,
        // or when its "show_entry" has no rows.
        String dynDimPanelId = this.getPageCache().get("dyndimpanelap");
        if (StringUtils.isEmpty(dynDimPanelId)) {
            return true;
        }

        IFormView view = this.getView();
        IFormView dynView = view.getView(dynDimPanelId);
        if (null == dynView) {
            return true;
        }
        DynamicObject dynEntity = dynView.getModel().getDataEntity(true);
        DynamicObjectCollection showEntry = dynEntity.getDynamicObjectCollection("show_entry");
        return null == showEntry || showEntry.isEmpty();

    }

    /**
     * 取数指标过滤，按分析系统过滤，并使用创建组织
     */
    private void addIndexFilter(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 取数指标引用分析系统
        DynamicObject analysisSystemDy = dataEntity.getDynamicObject("analysissystem");
        // Expects "analysissystem" to be set. The index list is opened in the rule's creating
        // organization and shows only indexes whose system equals this analysis system.
        long sysId = (Long) analysisSystemDy.getPkValue();
        Long orgId = (Long) model.getValue("createorg_id");
        ((ListShowParameter) evt.getFormShowParameter()).setUseOrgId(orgId);
        QFilter filter = new QFilter("system", "=", sysId);
        evt.addCustomQFilter(filter);
    }

    private void addAccountF7(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject analysisModel = dataEntity.getDynamicObject("analysismodel");
        AnalysisModelDimension modelDimension = new AnalysisModelDimension(analysisModel.getLong("id"));
        Dimension accountDim = modelDimension.getAccountDim();
        DynamicObject accountDimDy = accountDim.getDimensionDy();
        DynamicObject accountTable = accountDimDy.getDynamicObject("group");
        // A model whose account dimension has no "group" cannot offer accounts, so the F7 is
        // cancelled with a tip instead of opening an empty list.
        if (null == accountTable) {
            this.getView().showTipNotification(ResManager.loadKDString("分析模型的科目表为空。", "PAComputeFormPlugin_0", "fi-pa-formplugin"));
            evt.setCancel(true);
            return;
        }
        model.setValue("accountclasstype", accountDim.getSrcEntityNum());
        evt.addCustomQFilter(PADimensionHelper.getDimensionTypeQFilter(accountDimDy));
    }

    private void addMeasureFilter(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject analysisModel = dataEntity.getDynamicObject("analysismodel");
        BaseAnalysisModel baseAnalysisModel = new BaseAnalysisModel(analysisModel.getLong("id"));
        // Only the ordinary measures of the selected model can be picked as result measure.
        Set<Long> ordMeasureIds = new AnalysisModelMeasure(baseAnalysisModel.getAnalysisModelDy())
                .getOrdMeasureList().stream().map(Measure::getId).collect(Collectors.toSet());
        evt.addCustomQFilter(new QFilter("id", "in", ordMeasureIds));
    }

    private void addDimensionFilter(BeforeF7SelectEvent evt, Set<Long> excludeIds) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject analysisModel = dataEntity.getDynamicObject("analysismodel");
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel.getLong("id"));
        // 账期 & 科目维度
        long periodId = analysisModelDimension.getPeriodDim().getDimensionDy().getLong("id");
        long accountId = analysisModelDimension.getAccountDim().getDimensionDy().getLong("id");
        Set<Long> dimIds = analysisModelDimension.getDimensionMap().values().stream()
                .filter(t -> t.getDimensionType() != PADimensionTypeEnum.DATE)
                .map(t -> t.getDimensionDy().getLong("id"))
                .filter(t -> periodId != t && accountId != t && !excludeIds.contains(t))
                .collect(Collectors.toSet());
        evt.addCustomQFilter(new QFilter("id", "in", dimIds));
    }


    /**
     * 处理页面数据
     */
    private void processShowFormData() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        FormShowParameter parameter = view.getFormShowParameter();
        Object analysisSystem = parameter.getCustomParam("analysissystem");
        Object analysisModel = parameter.getCustomParam("analysismodel");
        Object showTBMain = parameter.getCustomParam("showTBMain");
        Object source = parameter.getCustomParam("showSource");
        Object name = parameter.getCustomParam("name");
        Object enable = parameter.getCustomParam("showEnable");
        Object org = parameter.getCustomParam("createorg");
        // Opening parameters are copied into the model only when "showSource" is
        // "pa_businessrule"; any other opening leaves the model as bound.
        if (!ObjectUtils.isEmpty(source) && StringUtils.equals(source.toString(), "pa_businessrule")) {
            if (analysisSystem != null) {
                model.setValue("analysissystem", analysisSystem);
            }
            if (analysisModel != null) {
                model.setValue("analysismodel", analysisModel);
            }
            if (name != null) {
                model.setValue("name", name);
            }
            // "showEnable" and "showTBMain" must be Booleans when present. A true "showEnable"
            // disables the three panels, and a false "showTBMain" hides the title and base info.
            if (enable != null && ((Boolean) enable)) {
                view.setEnable(Boolean.FALSE, "fieldsetpanelap", "dimscopeap", "conditionscopeap");
            }
            if (showTBMain != null && !((Boolean) showTBMain)) {
                view.setVisible(Boolean.FALSE, "titleapanel", "fs_baseinfo");
            }
            if (null != org) {
                model.setValue("createorg", org);
            }
            String accountType = model.getDataEntity().getString("accountclasstype");
            // An empty account class type falls back to "bd_accountview".
            if (StringUtils.isEmpty(accountType)) {
                model.setValue("accountclasstype", "bd_accountview");
            }
        }
    }

    /**
     * 显示计算范围
     */
    private void showComputeScope() {
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isCondition = dataEntity.getBoolean("isconditionscope");
        // Exactly one of the two scope areas is visible: the condition panel when the switch is
        // on, otherwise the dimension scope panel and its multi-select.
        view.setVisible(isCondition, "conditionscopeap");
        view.setVisible(!isCondition, "dimscopeap", "computedimension");
        if (!isCondition) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pa_computeruledimentry");
            fsp.getOpenStyle().setTargetKey("dyndimpanelap"); // 目标控件ID
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            // Expects an analysis model to be chosen when the switch is off, because its primary
            // key is handed to the template.
            fsp.setCustomParam("analysismodel", dataEntity.getDynamicObject("analysismodel").getPkValue());
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("computedimension");
            List<String> dimList = dynamicObjectCollection.stream().map(t -> t.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
            fsp.setCustomParam("computedimension", dimList);
            // The saved scope tag lets the template refill its rows. changeComputeDimension clears
            // the tag first so that a rebuilt template starts empty.
            fsp.setCustomParam("computedimensionscope_tag", dataEntity.getString("computedimensionscope_tag"));
            fsp.addCustPlugin(PAComputeTemplateFormPlugin.class.getName());
            // Each call opens a new template in the same container and overwrites the cached page
            // id. isDynDimEntryEmpty and checkDimEntry always read the most recent form.
            this.getPageCache().put("dyndimpanelap", fsp.getPageId());
            this.getView().showForm(fsp);
        }
    }

    /**
     * 改变计算维度
     */
    private void changeComputeDimension() {
        IDataModel model = this.getModel();

        // 清除之前的字段内容
        model.setValue("computedimensionscope_tag", null);

        // 显示计算维度
        this.showComputeScope();
    }

    private void callBackFormula(ClosedCallBackEvent e, PADimensionTypeEnum dimensionTypeEnum) {
        Object returnData = e.getReturnData();
        // Null return data means the popup closed without a choice, so the row keeps its current
        // values.
        if (returnData == null) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex("conditiondimentry");
        Map<String, List<Object>> resMap = new HashMap<>(16);
        String dimensionValue;
        // Lists opened by openListView return under DATABASE, so returnData is their selected
        // rows. Ids, numbers and names are taken from each row.
        if (dimensionTypeEnum.isDataBaseType()) {
            //返回维度选值
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            List<Object> idList = data.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            dimensionValue = data.stream().map(ListSelectedRow::getName).collect(Collectors.joining(","));
            List<Object> numberList = data.stream().map(ListSelectedRow::getNumber).collect(Collectors.toList());
            resMap.put("id", idList);
            resMap.put("number", numberList);
        } else if (PADimensionTypeEnum.DENUMS == dimensionTypeEnum) {
            // The dimension info view returns JSON whose "title" is shown and whose
            // comma-separated "value" becomes the id list.
            HashMap<String, String> map = (HashMap<String, String>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
            dimensionValue = map.get("title");
            String value = map.get("value");
            List<Object> numberList = Stream.of(StringUtils.split(value, ",")).collect(Collectors.toList());
            resMap.put("id", numberList);
        } else {
            String data = returnData.toString();
            // Free text is entered one value per line. For example, "a\n b" is shown as "a, b" and
            // stored as ids ["a", "b"] after trimming.
            dimensionValue = data.replace("\n", ",");
            List<Object> numberList = Stream.of(StringUtils.split(dimensionValue, ",")).map(StringUtils::trim).collect(Collectors.toList());
            resMap.put("id", numberList);
        }
        String content = SerializationUtils.toJsonString(resMap);
        // Only the display text is cut to 1024 characters. The JSON tag keeps every id, and
        // clickDimValue reads the tag, not the text.
        this.getModel().setValue("condimvalue",
                dimensionValue.length() > 1024 ? dimensionValue.substring(0, 1024) : dimensionValue, row);
        this.getModel().setValue("condimensiontext_tag", content, row);
    }

    private void changeConditionDimension(int rowIndex) {
        IDataModel model = this.getModel();

        // 清空维度值
        model.setValue("condimvalue", null, rowIndex);
        // Both fields are cleared together, so the display text and the id tag never describe
        // different selections.
        model.setValue("condimensiontext_tag", null, rowIndex);
    }




}
