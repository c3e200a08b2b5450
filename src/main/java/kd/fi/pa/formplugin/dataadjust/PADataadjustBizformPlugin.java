/*
 * Drives the adjustment bill form. The header holds the analysis system, model, organization,
 * period and adjustment type. Under it sit summary cards, and each card has a before-adjustment
 * entry copied from the model's generated summary entity and an after-adjustment entry filled by
 * hand, by copying or by Excel import. Every path that changes rows ends in reCalcAccItem or the
 * refresh helpers, which sum the chosen accumulation measure per card and for the whole bill and
 * write before, after and gap values. Dialog results return through closedCallBack or
 * confirmCallBack, keyed by action ids.
 */
package kd.fi.pa.formplugin.dataadjust;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.FormatUtils;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dataadjust.DataAdjustBaseInfo;
import kd.fi.pa.dto.perm.DimMemPermission;
import kd.fi.pa.dto.perm.SchemaDimMemPermission;
import kd.fi.pa.dynamicEntry.constant.Lock;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.PAUploadResShowFormPlugin;
import kd.fi.pa.formplugin.excel.ExcelImportContext;
import kd.fi.pa.formplugin.excel.ExcelImportHelper;
import kd.fi.pa.formplugin.excel.ExcelImportProxyFactory;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.PermissionUtil;

/**
 * 调整单操作界面
 */
public class PADataadjustBizformPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(PADataadjustBizformPlugin.class);
    /**
     * Callback id for the model-switch confirm; confirmCallBack matches it, and it is also reused
     * as the action id of the close callback handed to the list plugin.
     */
    public static final String SWITCHANALYSISMODEL_CONFIRM_CALLBACK = "switchanalysismodel";
    /**
     * Appended to an F7 button key to form its close-callback id, e.g. advselbefore becomes
     * advselbefore_closecallback, which closedCallBack matches.
     */
    public static final String BTN_CLOSECALLBACK_SUFFIX = "_closecallback";
    /**
     * Custom-parameter key carrying a JSON DataAdjustBaseInfo that afterCreateNewData applies to
     * the header fields.
     */
    public static final String DATAADJUSTBASEINFO_PARAM = "dataAdjustBaseInfo";
    /**
     * Keys of the JSON payload that propertyChanged attaches to the model-switch confirm and that
     * confirmCallBack reads back to restore the old model on a No answer.
     */
    public static final String PROPERTYCHANGE_NAME = "propName";
    public static final String PROPERTYCHANGE_OLD_VALUE = "oldValue";
    public static final String PROPERTYCHANGE_NEW_VALUE = "newValue";
    /**
     * Decimal places passed to FormatUtils.formatNumber for every card value and bill-level label.
     */
    private static final int precision = 10;

    /**
     * Cap on summary cards; openSummaryEntry refuses to add a new card once the bill has this
     * many.
     */
    public static final int MAX_SUMMARYENTRY_ROW = 50;
    /**
     * Cap on rows in one card's before or after entry, enforced by beforeDoOperation,
     * copyEntryData, entryQuatityCheck and bindImportedData.
     */
    public static final int MAX_ADJSUTENTRY_ROW = 1000;

    /**
     * 期间维度的字段key
     */
    private String periodNumber = "";

    /**
     * Field keys of the model's dimensions with the _p suffix. The set is built on the first
     * registration and then reused, so it reflects the analysis model present when the form
     * registered its listeners.
     */
    private Set<String> dimensionFieldsSet = null;


    /**
     * Besides the click and toolbar listeners, the card grid gets a row-click listener so
     * entryRowClick can restyle and recount rows when the user changes card. The dimension F7
     * filters are registered last, and they need the header analysis model to be set already.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("addentrylable1", "addentrylable2", "updateadjentry", "deladjentry");
        addItemClickListeners("advcontoolbarap2", "advcontoolbarap3", "advcopbefore", "advrepbefore", "advselbefore", "advimpafter", "tbmain");
        addClickListeners("cardentryflexpanelap1", "cardentryflexpanelap41");

        AbstractGrid entryGrid = this.getView().getControl("summaryentry");
        entryGrid.addRowClickListener(this);
        //注册单据特殊列过滤事件
        basedataF7FilterRegister();
    }

    /**
     * 主表基础资料F7事件注册
     */
    private void basedataF7FilterRegister() {
        // The cast and getPkValue below assume the header already holds an analysis model; a null
        // value here throws.
        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue("analysismodel");
        // Only the first call builds the set; later calls reuse it even if the header model has
        // changed since.
        if (dimensionFieldsSet == null) {
            Map<String, DynamicObject> dimensionMap = PADimensionHelper.getDimensionsFromModelMap((Long) analysisModel.getPkValue());
            dimensionFieldsSet =
                    dimensionMap.keySet().stream().map(key -> GenerateDynamicEntryDTO.convertToFieldKey(key, null, "_p")).collect(Collectors.toSet());
        }
        // Only dimension fields rendered as base-data editors get beforeF7Select; other dimension
        // controls, or keys with no control, are skipped.
        for (String dimensionField : dimensionFieldsSet) {
            Control control = this.getControl(dimensionField);
            if (control instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) control;
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }


    /**
     * Order matters here. The accumulation combo is filled first from the current header model,
     * and verification data becomes a card only for a brand-new bill. The header is then
     * overwritten from the optional base-info payload and the sums are computed. Last, the
     * adjustment type is taken from a custom parameter when the payload gave none or gave 0.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //设置默认累计项
        String comboDefaultValue = setComboDefaultValue();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // 校验单据
            generateByDataVerify();
        }
        Long adjustType = null;
        //设置基本信息：分析体系，分析模型，组织，期间，调整类型
        IDataModel model = this.getModel();
        // The payload is parsed only when present and non-blank; each header field it carries
        // overwrites the current value.
        Object customParam = formShowParameter.getCustomParam(DATAADJUSTBASEINFO_PARAM);
        if (customParam != null && !StringUtils.isBlank(customParam.toString())) {
            DataAdjustBaseInfo dataAdjustBaseInfo = JSONObject.parseObject(customParam.toString(), DataAdjustBaseInfo.class);
            model.setValue("analysissystem", dataAdjustBaseInfo.getAnalysissystem());
            model.setValue("analysismodel", dataAdjustBaseInfo.getAnalysismodel());
            model.setValue("createorg", dataAdjustBaseInfo.getOrg());
            model.setValue("period", dataAdjustBaseInfo.getPeriod());
            // 调整类型
            adjustType = dataAdjustBaseInfo.getAdjustType();
            model.setValue("dataadjusttype", adjustType);
            model.setValue("crossorg", dataAdjustBaseInfo.getCrossOrg());
            model.setValue("adjustdesc", dataAdjustBaseInfo.getAdjustDesc());
            // Clearing the payload means a later afterCreateNewData on this view finds nothing and
            // keeps the user's values.
            formShowParameter.setCustomParam(DATAADJUSTBASEINFO_PARAM, null);
        }
        //部分累计项信息放到卡片区域
        setAccuItemsOfCard(comboDefaultValue);
        // A payload type of null or 0 falls back to setDataAdjusttype, which sets the type only if
        // it belongs to the header's analysis system.
        if (adjustType == null || adjustType == 0) {
            setDataAdjusttype();
        }
    }

    /**
     * 当前单据是校验结果，转换主表子元素值到调整单分录中
     */
    private void convertVerifyDataToBill(List<DynamicObject> summaryDatas) {
        // Adds one card with a fixed title, the ADJUST type and a fixed summary text, then one
        // before row per verification record; summaryIndex is the new card's position and
        // addresses its rows.
        IDataModel model = getModel();
        int summaryIndex = model.createNewEntryRow("summaryentry");
        DynamicObject createSummaryEntryRow = model.getDataEntity(true).getDynamicObjectCollection("summaryentry").get(summaryIndex);
        createSummaryEntryRow.set("adjtitle", ResManager.loadKDString("数据校验调整", "PADataadjustBizformPlugin_12", "fi-pa-formplugin", new Object[0]));
        createSummaryEntryRow.set("adjtype", PADataAdjustDataUtil.AdjustType.ADJUST.getValue());
        createSummaryEntryRow.set("adjsummary", ResManager.loadKDString("调整校验不通过的数据", "PADataadjustBizformPlugin_13", "fi-pa-formplugin", new Object[0]));
        // The before rows are created without naming a card, while genBfRowBySourceData writes to
        // them under summaryIndex; both must refer to the new card. Primary keys are assigned
        // afterwards for every card and before row.
        int[] bfEntryIndex = model.batchCreateNewEntryRow("beforeadjustentry", summaryDatas.size());
        // 给调整前分录复制数据
        genBfRowBySourceData(summaryIndex, summaryDatas, bfEntryIndex);
        // 分配分录pk
        genEntryPK();
    }


    /**
     * 分配分录Id
     */
    private void genEntryPK() {
        // Gives every card and every before row of every card a fresh long primary key from
        // ORM.genLongIds, one batch per collection. For example, two cards with 3 and 5 before
        // rows make three id requests of 2, 3 and 5. Keys already on these rows are overwritten.
        DynamicObject bill = getModel().getDataEntity(true);
        DynamicObjectCollection summaryEntry = bill.getDynamicObjectCollection("summaryentry");
        DynamicObjectType summaryEntryDt = summaryEntry.getDynamicObjectType();
        long[] summaryPks = ORM.create().genLongIds(summaryEntryDt, summaryEntry.size());
        for (int i = 0; i < summaryEntry.size(); i++) {
            DynamicObject summaryEntryRow = summaryEntry.get(i);
            summaryEntryRow.set(summaryEntryDt.getPrimaryKey(), summaryPks[i]);
            DynamicObjectCollection bfEntry = summaryEntryRow.getDynamicObjectCollection("beforeadjustentry");
            DynamicObjectType bfEntryDt = bfEntry.getDynamicObjectType();
            long[] bfPks = ORM.create().genLongIds(bfEntryDt, bfEntry.size());
            for (int i1 = 0; i1 < bfEntry.size(); i1++) {
                DynamicObject bfEntryRow = bfEntry.get(i1);
                bfEntryRow.set(bfEntryDt.getPrimaryKey(), bfPks[i1]);
            }
        }
    }


    /**
     * 获取校验列表的入参数据
     */
    private List<DynamicObject> getSummaryDatas() {
        // Returns null, not an empty list, when there is no checkconditionid, no entry_data array
        // or no usable id, which makes generateByDataVerify do nothing.
        List<DynamicObject> summaryDatas = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String checkConditionId = (String) formShowParameter.getCustomParam("checkconditionid");
        if (!StringUtils.isBlank(checkConditionId)) {
            JSONArray dataArray = (JSONArray) formShowParameter.getCustomParam("entry_data");
            if (dataArray != null) {
                List<Long> ids = new ArrayList<>(dataArray.size());
                for (Object rowObj : dataArray) {
                    if (rowObj instanceof JSONArray) {
                        JSONArray row = (JSONArray) rowObj;
                        // 获取到Id值，取决于传递数据的顺序。永远把id放在数据的末尾
                        Object idObj = row.get(row.size() - 1);
                        if (idObj instanceof Long) {
                            ids.add((Long) idObj);
                        }
                    }
                }
                if (!ids.isEmpty()) {
                    // Records are loaded as the model's generated summary entity, the same entity
                    // the before-entry F7 lists, so their properties line up with the before-entry
                    // fields in genBfRowBySourceData.
                    summaryDatas = Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(),
                            MetadataServiceHelper.getDataEntityType(getAnalysisModelGenerateMetaId()))).collect(Collectors.toList());
                }
            }
        }
        return summaryDatas;
    }


    /**
     * 通过校验单据，生成调整单（根据子模块dim/measure字段）
     */
    private void generateByDataVerify() {
        // Null from getSummaryDatas means no verification source, so no card is created.
        Optional.ofNullable(getSummaryDatas()).ifPresent(this::convertVerifyDataToBill);
    }


    /**
     * Applies the adjustment type id from the customParamDataAdjustTypeId parameter only when that
     * type's analysissystem equals the header's. With no header system, or no matching type
     * record, the field is left untouched.
     */
    private void setDataAdjusttype() {
        DynamicObject analysissystem = (DynamicObject) this.getModel().getValue("analysissystem");
        if (analysissystem == null) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long dataAdjustTypeId = (Long) formShowParameter.getCustomParam("customParamDataAdjustTypeId");
        Long analysissystemPk = (Long) analysissystem.getPkValue();
        QFilter[] filters = {new QFilter("id", "=", dataAdjustTypeId)};
        DynamicObject dataadjusttype = QueryServiceHelper.queryOne("pa_dataadjusttype", "analysissystem", filters);
        if (dataadjusttype != null) {
            long analysissystemOfDataAdjustType = dataadjusttype.getLong("analysissystem");
            // The boxed header pk is unboxed for the comparison, so equal ids match as plain long
            // values.
            if (analysissystemPk == analysissystemOfDataAdjustType) {
                this.getModel().setValue("dataadjusttype", dataAdjustTypeId);
            }
        }
    }

    /**
     * 设置累计项默认值
     */
    private String setComboDefaultValue() {
        // Rebuilds the accumulation-item combo from the model's measure entries, skipping
        // CALCULATION measures. It selects the first remaining measure number and returns it, and
        // returns an empty string when the form has no accuitems control.
        ComboEdit combo = this.getControl("accuitems");
        if (combo != null) {
            DynamicObject analysisModel = getAnalysismodel();
            DynamicObjectCollection mesEntryColl = analysisModel.getDynamicObjectCollection("measure_entry");
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject mea : mesEntryColl) {
                DynamicObject measure = mea.getDynamicObject("measure");
                if (MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measure.getString("measuretype"))) {
                    continue;
                }
                String fieldNumber = measure.getString("number");
                String fieldName = measure.getString("name");
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(fieldNumber);
                comboItem.setCaption(new LocaleString(fieldName));
                items.add(comboItem);
            }
            combo.setComboItems(items);
            combo.setLock(Lock.UNLOCK());
            // At least one non-calculation measure is required; with none, items.get(0) throws.
            String value = items.get(0).getValue();
            this.getModel().setValue("accuitems", value);
            return value;
        }
        return "";
    }

    /**
     * Field key of the period dimension in the entries, formed from the period dimension number
     * with the _p suffix through convertToFieldKey; afterAddRow fills this field and afterBindData
     * disables it.
     */
    private String getPeriodDimNumber() {
        String periodDimNum = PAAnalysisModelHelper.getPeriodDimNum(getAnalysismodel());
        return GenerateDynamicEntryDTO.convertToFieldKey(periodDimNum, null, "_p");
    }

    /**
     * New after rows get the header period copied into their period-dimension field, and then the
     * row-count labels refresh. New before rows only refresh the counts. A new card renumbers all
     * cards and shows the entry panels.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        IDataModel model = this.getModel();
        if (entryName.equals("afteradjustentry")) {
            Object period = model.getValue("period");
            // Without a header period the after-row branch stops here, so neither the view refresh
            // nor the row-count labels run.
            if (period == null) {
                return;
            }
            String periodDimNum = getPeriodDimNumber();
            DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
            // The write happens only if the after entry has the period field; rowIndex and
            // parentRowIndex address each new row within its card, and the writes sit inside
            // beginInit/endInit like the other bulk writes in this plugin.
            if (properties.get(periodDimNum) != null) {
                model.beginInit();
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int parentRowIndex = rowDataEntity.getParentRowIndex();
                    int rowIndex = rowDataEntity.getRowIndex();
                    model.setValue(periodDimNum, period, rowIndex, parentRowIndex);
                }
                model.endInit();
            }
            this.getView().updateView("afteradjustentry");
            refreshEntryRowCoutLable();
        } else if (entryName.equals("beforeadjustentry")) {
            refreshEntryRowCoutLable();
        } else if (entryName.equals("summaryentry")) {
            refreshSummarySeq();
            DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
            if (summaryColl != null && !summaryColl.isEmpty()) {
                this.getView().setVisible(true, "advconap2", "advconap3");
            }
        }
    }

    /**
     * 设置卡片序号
     */
    private void refreshSummarySeq() {
        // Rewrites every card's seqlable from its position, counting from 1: index 0 gets the
        // label for 1 and index 2 the label for 3. This keeps the labels consecutive after inserts
        // and deletes.
        DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
        for (int i = 0; i < summaryColl.size(); i++) {
            this.getModel().setValue("seqlable", String.format(ResManager.loadKDString("第%1$s张", "PADataadjustBizformPlugin_10", "fi-pa-formplugin"), i + 1), i);
        }
    }


    /**
     * Selects the first card and shows or hides the before panel from its adjtype; with no cards,
     * both entry panels are hidden. The period dimension field is disabled because afterAddRow
     * fills it from the header period.
     */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
        BillOperationStatus billStatus = showParameter.getBillStatus();
        if (billStatus.getValue() != BillOperationStatus.ADDNEW.getValue() && billStatus.getValue() != BillOperationStatus.EDIT.getValue()) {
            view.setVisible(false, "deladjentry");
        }

        DynamicObjectCollection summaryEntryColl = this.getModel().getEntryEntity("summaryentry");
        if (!summaryEntryColl.isEmpty()) {
            refreshSummarySeq();
            AbstractGrid summaryEntryCardEntry = this.getControl("summaryentry");
            summaryEntryCardEntry.selectRows(0);
            String adjtype = summaryEntryColl.get(0).getString("adjtype");
            beforeAdjEntryVisibleSetting(adjtype);
        } else {
            view.setVisible(false, "advconap2", "advconap3");
        }
        // periodNumber is computed once per plugin instance and then reused.
        if (StringUtils.isBlank(periodNumber)) {
            periodNumber = getPeriodDimNumber();
        }
        view.setEnable(false, periodNumber);

    }

    /**
     * After a saved bill loads, before-row validity is recomputed and the accumulation combo and
     * all sums are rebuilt. setDataChanged(false) keeps these derived writes from marking the bill
     * as edited. Any failure is shown as a tip instead of propagating.
     */
    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        try {
            //重新加载后需要设置字段是有效还是无效的.
            this.validFieldMaintenance();
            //设置默认累计项，部分累计项信息放到卡片区域
            this.setAccuItemsOfCard(setComboDefaultValue());
            this.getModel().setDataChanged(false);
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }


    /**
     * 在调整前汇总界面设置累计项的值
     */
    private BigDecimal setBeforeAdjSumValueInCard(BigDecimal number, int index) {
        return setAdjSumCardValue("beforeadj", number, index);
    }

    /**
     * 在调整后汇总界面设置累计项的值
     */
    private BigDecimal setAfterAdjSumValueInCard(BigDecimal number, int index) {
        return setAdjSumCardValue("afteradj", number, index);
    }

    /**
     * 在差额汇总界面设置累计项的值
     */
    private void setGapAdjSumValueInCard(BigDecimal bfNumber, BigDecimal afNumber, int index) {
        // Gap is after minus before: before 100 and after 130 give 30, and a drop gives a negative
        // value.
        setAdjSumCardValue("gapadj", afNumber.subtract(bfNumber), index);
    }

    /**
     * Stores the 10-decimal formatted string in the card field but returns the unformatted number,
     * so callers add up full-precision values rather than formatted text.
     */
    private BigDecimal setAdjSumCardValue(String propName, BigDecimal number, int index) {
        this.getModel().setValue(propName, FormatUtils.formatNumber(precision, number), index);
        return number;
    }


    /**
     * 在单据级别设置累计项的合计值
     */
    private void setAccuItemsOfCard(String accuItems) {
        // Sums come from PADataAdjustDataUtil.getSubEntryMesSumData for the stored bill id, keyed
        // by the card's seq starting at 1, and not from the rows in memory.
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");
        Map<Integer, Map<String, BigDecimal>> subEntryMesSumData = PADataAdjustDataUtil.getSubEntryMesSumData(id, accuItems);
        BigDecimal beforeAdjSum = BigDecimal.ZERO;
        BigDecimal afterAdjSum = BigDecimal.ZERO;
        if (!subEntryMesSumData.isEmpty()) {
            model.beginInit();
            for (Map.Entry<Integer, Map<String, BigDecimal>> integerMapEntry : subEntryMesSumData.entrySet()) {
                Integer summarySeq = integerMapEntry.getKey();
                // Card seq starts at 1, so seq 3 writes to card index 2.
                int index = summarySeq - 1;
                Map<String, BigDecimal> sumMap = integerMapEntry.getValue();
                BigDecimal beforeAdj = sumMap.get("beforeadj");
                // Bill totals add up card by card: cards with before/after of 100/120 and 50/40
                // give totals 150 and 160 and a gap label of 10.
                beforeAdjSum = beforeAdjSum.add(setBeforeAdjSumValueInCard(beforeAdj, index));
                BigDecimal afterAdj = sumMap.get("afteradj");
                afterAdjSum = afterAdjSum.add(setAfterAdjSumValueInCard(afterAdj, index));
                setGapAdjSumValueInCard(beforeAdj, afterAdj, index);
            }
            model.endInit();
            this.getView().updateView("beforeadjustentry");
            this.getView().updateView("afteradjustentry");
        }
        // The labels are written even when no sums were found, and then show zero for before,
        // after and gap.
        setBeforeAccuItemsLables(beforeAdjSum);
        setAfterAccuItemsLables(afterAdjSum);
        setGapAccuItemsLables(beforeAdjSum, afterAdjSum);
    }

    private void setBeforeAccuItemsLables(BigDecimal number) {
        setAccuItemsLables("beforeadjsumlable", number);
    }

    private void setAfterAccuItemsLables(BigDecimal number) {
        setAccuItemsLables("afteradjsumlable", number);
    }

    private void setGapAccuItemsLables(BigDecimal bfnumber, BigDecimal afnumber) {
        setAccuItemsLables("gapadjsumlable", afnumber.subtract(bfnumber));
    }

    private void setAccuItemsLables(String lableId, BigDecimal number) {
        Label label = this.getControl(lableId);
        label.setText(FormatUtils.formatNumber(precision, number));
    }


    /**
     * Loads the full analysis model from cache by the header value's pk; the header field must be
     * set, or getPkValue throws.
     */
    private DynamicObject getAnalysismodel() {
        Object pkValue = ((DynamicObject) this.getModel().getValue("analysismodel")).getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_analysismodel");
    }

    /**
     * Only clicks on the summaryentry card entry react. The clicked card's before rows are
     * colored, its adjtype decides whether the before panel shows, and the row-count labels follow
     * the selection.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        Object source = evt.getSource();
        try {
            if (source instanceof CardEntry) {
                CardEntry cardEntry = (CardEntry) source;
                String entryKey = cardEntry.getEntryKey();
                if ("summaryentry".equals(entryKey)) {
                    //根据“有效”字段的值设置不同的背景色
                    refreshValidFieldStyle(row);
                    String adjtype = this.getModel().getEntryRowEntity("summaryentry", row).getString("adjtype");
                    beforeAdjEntryVisibleSetting(adjtype);
                    refreshEntryRowCoutLable();
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 维护字段的合法性，在删除或增加字段的时候需要处理
     */
    private void validFieldMaintenance() {
        // 不满足校验条件时，不需要校验字段有效性
        if (!needToVerifyValid()) {
            return;
        }
        // Asks DataAdjustUtils for the source ids that are no longer valid for this bill, then
        // marks each before row by its originid. Ids in that set become unvalid, and everything
        // else becomes valid, including when the bill has no entry in the map.
        Long billPk = (Long) this.getModel().getDataEntity().getPkValue();
        Map<Long, Set<Long>> unValidDataId = DataAdjustUtils.getUnValidDataId(new Object[]{billPk});

        Set<Long> unvalidIds = unValidDataId.get(billPk);
        DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
        for (DynamicObject summaryRow : summaryColl) {
            DynamicObjectCollection bfColl = summaryRow.getDynamicObjectCollection("beforeadjustentry");
            for (DynamicObject bfRow : bfColl) {
                long originId = bfRow.getLong("originid");
                if (unvalidIds != null && unvalidIds.contains(originId)) {
                    bfRow.set("valid", "unvalid");
                } else {
                    bfRow.set("valid", "valid");
                }
            }
        }
    }

    // 满足单据状态为：暂存状态，并且单据操作状态为：编辑时，需要显示有效无效色
    private boolean needToVerifyValid() {
        // A bill with status A that is opened only for viewing gets no valid/unvalid handling.
        String billstatus = (String) this.getModel().getValue("billstatus");
        BillOperationStatus operationStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        return "A".equals(billstatus) && operationStatus.equals(BillOperationStatus.EDIT);
    }

    /**
     * Splits the card's before rows by the valid field into two index lists, using seq minus 1 as
     * the grid row, so seq 4 is row 3. Any value other than valid, including empty, counts as
     * unvalid.
     */
    private void refreshValidFieldStyle(int index) {

        if (!needToVerifyValid()) {
            return;
        }
        DynamicObject summaryEntryRow = getModel().getEntryRowEntity("summaryentry", index);
        DynamicObjectCollection beforeAdjustEntryColl = summaryEntryRow.getDynamicObjectCollection("beforeadjustentry");
        List<Integer> validIndex = new ArrayList<>(beforeAdjustEntryColl.size());
        List<Integer> unvalidIndex = new ArrayList<>(beforeAdjustEntryColl.size());
        for (DynamicObject row : beforeAdjustEntryColl) {
            int rowIndex = row.getInt("seq") - 1;
            String validValue = row.getString("valid");
            if ("valid".equals(validValue)) {
                validIndex.add(rowIndex);
            } else {
                unvalidIndex.add(rowIndex);
            }
        }
        setValidFieldStyle(index, validIndex, unvalidIndex);
    }

    /**
     * Valid cells are colored green and the others red on the valid column. The summary grid's
     * focus row is set to the card before the styles go to the before sub-grid. With no before
     * rows, nothing is sent.
     */
    private void setValidFieldStyle(int index, List<Integer> validIndex, List<Integer> unvalidIndex) {
        List<CellStyle> styleList = new ArrayList<>(validIndex.size() + unvalidIndex.size());
        if (!validIndex.isEmpty()) {
            styleList.addAll(convertToCellStyleList("valid", validIndex, "green"));
        }
        if (!unvalidIndex.isEmpty()) {
            styleList.addAll(convertToCellStyleList("valid", unvalidIndex, "red"));
        }
        if (!styleList.isEmpty()) {
            EntryGrid entryGrid = getControl("summaryentry");
            entryGrid.getEntryState().setFocusRow(index);
            SubEntryGrid beforeAdjEntryGrid = getControl("beforeadjustentry");
            beforeAdjEntryGrid.setCellStyle(styleList);
        }
    }

    /**
     * One CellStyle per row index, all on the same field key with the same fore color.
     */
    private List<CellStyle> convertToCellStyleList(String fieldKey, List<Integer> indexs, String color) {
        return indexs.stream().map(i -> {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setForeColor(color);
            cellStyle.setFieldKey(fieldKey);
            return cellStyle;
        }).collect(Collectors.toList());
    }


    /**
     * Only the first entry of the change set is examined, so its row and parent row stand for the
     * whole change. Model switches go through a confirm. After the switch block, any edit to an
     * after-entry dimension or measure field recalculates that card's sums.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object oldValue = valueSet[0].getOldValue();
        Object newValue = valueSet[0].getNewValue();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "analysismodel": {
                DynamicObject oldAnl = (DynamicObject) oldValue;
                DynamicObject newAnl = (DynamicObject) newValue;
                // Clearing the model is not allowed: the old value is written straight into the
                // data entity rather than through setValue, and then the field is redrawn.
                if (newAnl == null && oldAnl != null) {
                    DynamicObject dataEntity = getModel().getDataEntity(true);
                    //修改DataModel写值方式
                    dataEntity.set("analysismodel", oldValue);
                    this.getView().updateView("analysismodel");
                    return;
                } else if (this.getView().getParentView() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("列表已关闭，无法切换分析模型，请先打开调整单列表。", "PADataadjustBizformPlugin_19", "fi-pa-formplugin"));
                    return;
                } else if (oldAnl != null && ((Long) oldAnl.get("id")).compareTo((Long) newAnl.get("id")) != 0) {
                    JSONObject params = new JSONObject();
                    params.put(PROPERTYCHANGE_NAME, propName);
                    params.put(PROPERTYCHANGE_OLD_VALUE, oldAnl.get("id"));
                    params.put(PROPERTYCHANGE_NEW_VALUE, newAnl.get("id"));
                    this.getView().showConfirm(ResManager.loadKDString("切换模型会清空调整单信息，是否切换？", "PADataadjustBizformPlugin_0", "fi-pa-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener(SWITCHANALYSISMODEL_CONFIRM_CALLBACK, this), null, params.toJSONString());
                }
                break;
            }
            case "accuitems": {
                // The value is read back from the model. Every card is recalculated, and then
                // setDataChanged(false) runs so that switching the measure alone does not count as
                // an edit.
                String accuitem = (String) this.getModel().getValue("accuitems");
                refreshAccuitemsSumLable(accuitem);
                int size = this.getModel().getEntryEntity("summaryentry").size();
                for (int i = 0; i < size; i++) {
                    refreshAccuItemsSumValueInCard(i, accuitem);
                }
                this.getModel().setDataChanged(false);
                break;
            }
            case "adjtype": {
                String adjtype = (String) this.getModel().getValue("adjtype", rowIndex);
                // Setting adjtype to 1 clears the before-adjustment rows through deleteEntryData,
                // and beforeAdjEntryVisibleSetting hides the before panel for the same value.
                if ("1".equals(adjtype)) {
                    this.getModel().deleteEntryData("beforeadjustentry");
                }
                break;
            }
            default:
                break;
        }

        // Builds the after-entry field names of the model's dimensions and measures by appending
        // the after-entry suffix from RelOfEntryKeyAndSuffix; only changes to those fields trigger
        // reCalcAccItem for the parent card.
        List<String> dimMeaNums = PAAnalysisModelHelper.queryModelDimMeasureNums(getAnalysismodel(), true, true, false).stream()
                .map(dimMeaNum -> dimMeaNum.concat((String) PADataAdjustDataUtil.RelOfEntryKeyAndSuffix.get("afteradjustentry"))).collect(Collectors.toList());
        //重新计算累计项相关处理
        if (dimMeaNums.contains(propName)) {
            reCalcAccItem(parentRowIndex);
        }
    }


    /**
     * On Yes, the header values, which now hold the new model, are packed into DataAdjustBaseInfo
     * and handed to the parent list under the same callback id, and then this form closes.
     * beforeClosed sees the DataAdjustBaseInfo return data and skips the unsaved-changes check. On
     * No, the old model id from the confirm payload is written back inside beginInit/endInit and
     * the field is redrawn.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        MessageBoxResult result = evt.getResult();
        int resultValue = result.getValue();
        if (SWITCHANALYSISMODEL_CONFIRM_CALLBACK.equals(callBackId)) {
            if (MessageBoxResult.Yes.getValue() == resultValue) {
                DataAdjustBaseInfo dataAdjustBaseInfo = new DataAdjustBaseInfo();
                dataAdjustBaseInfo.convertToLong((DynamicObject) model.getValue("analysissystem"), (DynamicObject) model.getValue("analysismodel"), (DynamicObject) model.getValue("period"),
                        (DynamicObject) model.getValue("createorg"));
                // The type id is read from dataadjusttype_id only when the base-data field itself
                // is set.
                if (this.getModel().getValue("dataadjusttype") != null) {
                    dataAdjustBaseInfo.setAdjustType((Long) this.getModel().getValue("dataadjusttype_id"));
                }
                view.getFormShowParameter().setCloseCallBack(new CloseCallBack("kd.fi.pa.formplugin.PADataAdjustListPlugin", SWITCHANALYSISMODEL_CONFIRM_CALLBACK));
                view.returnDataToParent(dataAdjustBaseInfo);
                view.setReturnData(dataAdjustBaseInfo);
                view.sendFormAction(this.getView().getParentView());
                view.close();
            } else {
                JSONObject params = JSONObject.parseObject(evt.getCustomVaule());
                String propName = params.getString(PROPERTYCHANGE_NAME);
                Long oldValue = params.getLong(PROPERTYCHANGE_OLD_VALUE);
                model.beginInit();
                model.setValue(propName, oldValue);
                model.endInit();
                view.updateView(propName);
            }
        }
    }

    /**
     * Both checks apply only when the closing source is a BillView, and either one turns off the
     * unsaved-changes prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (e.getSource() instanceof BillView) {
            // 在提交了编辑后应跳过数据是否修改
            if (((BillView) e.getSource()).getReturnData() instanceof DataAdjustBaseInfo) {
                e.setCheckDataChange(false);
            }
            // 非暂存状态的单据，不对单据数据是否修改判断
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (!"A".equals(billStatus)) {
                e.setCheckDataChange(false);
            }
        }
    }

    /**
     * Exporting runs after the exportbilldata operation; errors are shown as a tip rather than
     * thrown.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        try {
            if (StringUtils.equals("exportbilldata", operateKey)) {
                exportAllData();
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Every adv* button needs an existing, selected card. advselbefore and advrepbefore then open
     * the F7 list, and advcopbefore copies before rows. advimpafter also needs a header period
     * before the import form opens. Errors are shown as a tip.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            switch (itemKey) {
                case "advselbefore":
                    if (!summaryEntrySelectCheck()) {
                        return;
                    }
                    openModelF7(itemKey);
                    break;
                case "advrepbefore":
                    if (!summaryEntrySelectCheck()) {
                        return;
                    }
                    openModelF7(itemKey);
                    break;
                case "advcopbefore":
                    if (!summaryEntrySelectCheck()) {
                        return;
                    }
                    copyEntryData();
                    break;
                case "advimpafter":
                    if (summaryEntrySelectCheck() && periodNotNullCheck())
                        openImportForm();
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * fullLoad runs first with a new PADynEntryDataAdjustFormPlugin, and then the whole bill
     * entity is exported through PADataAdjustHelper. The returned file path is kept in the
     * templateExportFile custom parameter and offered for download.
     */
    private void exportAllData() {
        IFormView view = this.getView();
        PADataAdjustDataUtil.fullLoad(view, new PADynEntryDataAdjustFormPlugin());
        String formId = view.getEntityId();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long analysisModelId = dataEntity.getDynamicObject("analysismodel").getLong("id");
        MainEntityType entityType = getModel().getDataEntityType();
        String exportFile = PADataAdjustHelper.exportAdjustBill(formId, analysisModelId, entityType, Collections.singletonList(dataEntity));
        view.getFormShowParameter().setCustomParam("templateExportFile", exportFile);
        view.download(exportFile);
    }

    /**
     * Runs checks for the after-entry add and import operations. For advaddafter, a missing period
     * cancels the operation, but the row cap is still checked. The cap counts rows of the focused
     * card, so a card with 1000 after rows refuses another.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "advaddafter":
                if (!periodNotNullCheck()) {
                    args.setCancel(true);
                }
                EntryGrid summaryEntryGrid = this.getControl("summaryentry");
                if (summaryEntryGrid == null) {
                    return;
                }
                // getFocusRow gives -1 when no card is focused, which skips the cap check.
                int parentIndex = summaryEntryGrid.getEntryState().getFocusRow();
                if (parentIndex != -1) {
                    DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
                    if (summaryColl != null && !summaryColl.isEmpty()) {
                        DynamicObjectCollection afColl = summaryColl.get(parentIndex).getDynamicObjectCollection("afteradjustentry");
                        if (afColl.size() >= MAX_ADJSUTENTRY_ROW) {
                            getView().showErrorNotification(
                                    String.format(ResManager.loadKDString("调整后表体行数超过%1$d行，超出的数据可在其他卡片添加。", "PADataadjustBizformPlugin_7", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            case "advimpafter":
                if (!periodNotNullCheck()) {
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * Shows the tip and returns false when the header period is empty.
     */
    private boolean periodNotNullCheck() {
        if (this.getModel().getValue("period") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择期间。", "PADataadjustBizformPlugin_17", "fi-pa-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Copies the selected before rows of the first selected card into new after rows of that card,
     * matching fields by name and type. The whole copy is refused if it would pass the cap: 990
     * after rows plus 11 selected rows is 1001.
     */
    private void copyEntryData() {
        if (!beforeAdjEntrySelectCheck()) {
            return;
        }
        int[] summaryFocus = getSelectRows("summaryentry");
        int parentIndex = summaryFocus[0];
        IDataModel model = this.getModel();
        DynamicObjectCollection afterAdjEntry = model.getEntryRowEntity("summaryentry", parentIndex).getDynamicObjectCollection("afteradjustentry");
        // 复制之前如果明细超过数量限制，就不能复制
        int[] beforeAdjEntryFocusRows = getSelectRows("beforeadjustentry");
        if (afterAdjEntry.size() + beforeAdjEntryFocusRows.length > MAX_ADJSUTENTRY_ROW) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("调整后表体行数超过%1$d行，超出的数据可在其他卡片添加。", "PADataadjustBizformPlugin_7", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
            return;
        }
        int[] createNewEntryRows = model.batchCreateNewEntryRow("afteradjustentry", beforeAdjEntryFocusRows.length);
        DynamicObjectCollection beforeAdjEntry = model.getEntryRowEntity("summaryentry", parentIndex).getDynamicObjectCollection("beforeadjustentry");
        // 设置值
        DataEntityPropertyCollection beforeAdjEntryProperties = beforeAdjEntry.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection afterAdjEntryProperties = afterAdjEntry.getDynamicObjectType().getProperties();
        // Keys are after-entry property names and values are the matching before-entry properties;
        // getCollectionMatchProperties holds the matching rule.
        Map<String, IDataEntityProperty> collectionMatchProperties =
                getCollectionMatchProperties(afterAdjEntryProperties, "_b", beforeAdjEntryProperties, "_p");

        // originId，valid，createdate，creator，不复制过来
        List<String> excludeFieldKeys = PADataAdjustDataUtil.getExcludeFieldKeys();
        // New row i receives the values of the i-th selected before row; excluded keys keep their
        // defaults.
        model.beginInit();
        for (int i = 0; i < createNewEntryRows.length; i++) {
            Set<Map.Entry<String, IDataEntityProperty>> entries = collectionMatchProperties.entrySet();
            for (Map.Entry<String, IDataEntityProperty> entry : entries) {
                String propName = entry.getKey();
                if (excludeFieldKeys.contains(propName)) {
                    continue;
                }
                // The source value is read by the before property's name at the selected row and
                // written to the new after row under parentIndex.
                Object value = this.getModel().getValue(entry.getValue().getName(), beforeAdjEntryFocusRows[i]);
                this.getModel().setValue(propName, value, createNewEntryRows[i], parentIndex);
            }
        }
        model.endInit();
        this.getView().updateView("afteradjustentry");
        // 刷新累计项
        reCalcAccItem(parentIndex);
    }


    /**
     * Opens pa_excelimport modally. The current card index goes into custommap, serialized to
     * Base64, and the proxy class is registered with ExcelImportProxyFactory under the same key
     * put in proxykey. The template name includes the card title. Closing with data returns
     * through importaction to doImport.
     */
    private void openImportForm() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId("pa_excelimport");
        Map<String, Object> params = importExcelFormParameter.getCustomParams();

        // getFocusRow may give -1; itemClick reaches this only after summaryEntrySelectCheck has
        // passed.
        int summaryCardIndex = getSummaryCardIndex();

        DynamicObject summaryCard = this.getView().getModel().getEntryEntity("summaryentry").get(summaryCardIndex);
        params.put("formId", "summaryentry_pa_dataadjust");
        String fileName = String.format(ResManager.loadKDString("引出数据_调整单_%s_调整后明细表", "PADataadjustBizformPlugin_6", "fi-pa-formplugin"), summaryCard.getString("adjtitle"));
        params.put("templateFileName", fileName);
        Map<String, Object> map = new HashMap<>(1);
        map.put("summaryCardIndex", summaryCardIndex);
        params.put("custommap", SerializationUtils.serializeToBase64(map));
        params.put("proxykey", PADataAdjustAfterExcelImportProxy.class.getName());

        ExcelImportProxyFactory.register(PADataAdjustAfterExcelImportProxy.class.getName(), PADataAdjustAfterExcelImportProxy.class);
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, "importaction"));
        this.getView().showForm(importExcelFormParameter);
    }

    /**
     * Builds an import context from the returned file with the model's column definitions,
     * dimension filters and a period check, runs the import, and then adds permission errors. Rows
     * are bound only when the whole file succeeded, and the result form opens either way with the
     * tip and the errors.
     */
    private void doImport(Object returnData) {
        // The analysis model pk comes from the form's ANALYSISMODELPK custom parameter, not from
        // the header field.
        Object analysisModelPk = this.getView().getFormShowParameter().getCustomParam("ANALYSISMODELPK");
        Object dataAdjustTypeId = this.getModel().getValue("dataadjusttype_id");
        AnalysisModelDTO analysisModelDTO = AnalysisModelDTO.create((Long) dataAdjustTypeId, analysisModelPk, "pa_dataadjust");
        // The header period must be set here; both import paths check it before the import form
        // opens.
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String selectedPeriodNumber = (String) period.get("number");
        ImportFile importFile = (ImportFile) returnData;
        ExcelImportContext importContext = new ExcelImportContext.Builder(importFile, head -> ExcelImportHelper.buildExcelColumns(analysisModelDTO, head))
                .baseDataExtendQFilterHandler(analysisModelDTO::getDimExtendQFilter).baseDataEntityNameHandler(analysisModelDTO::getDimensionSourceNumber)
                .baseDataCustomChecker((ec, v) -> checkImportBaseData(ec, v, selectedPeriodNumber)).build();

        ExcelImportHelper.doImport(importContext);
        // 校验数据权限
        checkDataPermission(importContext);
        ExcelImportResult importResult = importContext.getImportResult();
        // isCompletelySuccess is read after checkDataPermission has run on the same result.
        boolean success = importContext.isCompletelySuccess();
        if (success) {
            bindImportedData(importContext.getData(), importContext.getExcelColumns());
        }
        PAUploadResShowFormPlugin.openForm(this, importResult.getTipMessage(), importResult.getFlatErrors(), null);
    }


    /**
     * 校验数据权限
     *
     * @param importContext Excel导入上下文
     */
    private void checkDataPermission(ExcelImportContext importContext) {
        // Sets the result's total rows to the data size. Unless the user's dimension permission is
        // absent or undefined, it then checks every base-data, assistant-data and enum cell
        // against the dimension's in and not-in member sets, adding one error per offending cell.
        List<List<Object>> data = importContext.getData();
        List<ExcelColumn> excelColumns = importContext.getExcelColumns();
        ExcelImportResult importResult = importContext.getImportResult();
        importResult.setTotalRows(data.size());
        IDataModel model = this.getModel();
        DynamicObject analysismodel = (DynamicObject) model.getValue("analysismodel");
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysismodel.getLong("id"), "pa_analysismodel");
        Set<Object> dimensionIds = analysisModel.getDynamicObjectCollection("dimension_entry").stream().map(x -> x.get("dimension.id")).collect(Collectors.toSet());
        SchemaDimMemPermission allDimPermission = PermissionUtil.getDimPermission(analysismodel.getLong("analysis_system.id"), dimensionIds);
        // No permission object, or one marked undefined, means no restriction is checked and no
        // error is added.
        if (allDimPermission == null || allDimPermission.getUndefine()) {
            return;
        }
        Map<String, DimMemPermission> permissions = allDimPermission.getPermissions();
        // 将整数类型的in，not_in成员统一转换为Long
        for (Map.Entry<String, DimMemPermission> entry : permissions.entrySet()) {
            DimMemPermission value = entry.getValue();
            if (value.getIn() != null && !value.getIn().isEmpty() && value.getIn().stream().findFirst().isPresent() && (value.getIn().stream().findFirst().get() instanceof Integer || value.getIn().stream().findFirst().get() instanceof Long)) {
                Set<Object> longSet = value.getIn().stream().map(DataType.LongType::convertValue).collect(Collectors.toSet());
                value.setIn(longSet);
            }
            if (value.getNotIn() != null && !value.getNotIn().isEmpty() && value.getNotIn().stream().findFirst().isPresent() && (value.getNotIn().stream().findFirst().get() instanceof Integer || value.getNotIn().stream().findFirst().get() instanceof Long)) {
                Set<Object> longSet = value.getNotIn().stream().map(DataType.LongType::convertValue).collect(Collectors.toSet());
                value.setNotIn(longSet);
            }
        }

        // comItemMap maps enum titles as written in the sheet to stored values; baseDataMap holds,
        // per dimension number, the loaded records used to name members in error messages.
        Map<String, String> comItemMap = new HashMap<>(10);
        Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>(10);
        // Dimension records are looked up by the numbers of the base-data, assistant-data and enum
        // columns within the header's analysis system.
        Set<String> dimensionNumber = excelColumns.stream()
                .filter(x -> x.getColumnType() == ExcelColumn.ColumnType.BASE_DATA || x.getColumnType() == ExcelColumn.ColumnType.ASSISTANT_DATA
                        || x.getColumnType() == ExcelColumn.ColumnType.ENUM)
                .map(x -> x.getNumber()).collect(Collectors.toSet());
        Map<Object, DynamicObject> dimensionMap =
                BusinessDataServiceHelper.loadFromCache("pa_dimension", new QFilter[]{new QFilter("number", "in", dimensionNumber.toArray()).and("system", "=", analysismodel.getLong("analysis_system.id"))});
        Map<String, DynamicObject> dimensionNumberMap = dimensionMap.values().stream().collect(Collectors.toMap(x -> x.getString("number"), x -> x));
        // First pass, per restricted column: load the referenced records by the distinct non-null
        // cell values, from the dimension's source entity or bos_assistantdata_detail, or collect
        // the enum titles.
        for (int colIndex = 0; colIndex < excelColumns.size(); colIndex++) {
            ExcelColumn ec = excelColumns.get(colIndex);
            String number = ec.getNumber();
            DimMemPermission dimMemPermission = permissions.get(number);
            // A column with no permission entry, or one allowing all members, is skipped in both
            // passes.
            if (dimMemPermission == null || Boolean.TRUE.equals(dimMemPermission.getAll())) {
                continue;
            }
            DynamicObject dimensionDy = dimensionNumberMap.get(number);
            // 处理枚举值
            ExcelColumn.ColumnType columnType = ec.getColumnType();
            if (columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA) {
                Set<Object> values = new HashSet<>(data.size());
                for (List<Object> row : data) {
                    Object object = row.get(colIndex);
                    if (object != null) {
                        values.add(object);
                    }
                }
                if (columnType == ExcelColumn.ColumnType.BASE_DATA) {
                    Map<Object, DynamicObject> baseMap =
                            BusinessDataServiceHelper.loadFromCache(values.toArray(new Object[]{}), dimensionDy.getString("dimensionsource.number"));
                    baseDataMap.put(number, baseMap);
                } else if (columnType == ExcelColumn.ColumnType.ASSISTANT_DATA) {
                    Map<Object, DynamicObject> baseMap =
                            BusinessDataServiceHelper.loadFromCache(values.toArray(new Object[]{}), "bos_assistantdata_detail");
                    baseDataMap.put(number, baseMap);
                }
            } else if (columnType == ExcelColumn.ColumnType.ENUM) {
                DynamicObjectCollection enums = dimensionDy.getDynamicObjectCollection("entryentityenums");
                for (DynamicObject anEnum : enums) {
                    comItemMap.put(anEnum.getString("title"), anEnum.getString("value"));

                }
            }

        }
        // 根据行列判断
        for (int colIndex = 0; colIndex < excelColumns.size(); colIndex++) {
            // Second pass: each non-null cell is checked. rowIndex starts at the sheet's start row
            // and rises with every data row, so errors point at the sheet row.
            ExcelColumn ec = excelColumns.get(colIndex);
            String number = ec.getNumber();
            DimMemPermission dimMemPermission = permissions.get(number);
            if (dimMemPermission == null || Boolean.TRUE.equals(dimMemPermission.getAll())) {
                continue;
            }
            int rowIndex = importContext.getSheetConfig().getStartRowIndex();
            // 处理枚举值
            ExcelColumn.ColumnType columnType = ec.getColumnType();
            if (columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA || columnType == ExcelColumn.ColumnType.ENUM) {
                for (List<Object> row : data) {
                    Object object = row.get(colIndex);
                    if (object != null) {
                        Set<Object> in = dimMemPermission.getIn();
                        Set<Object> notIn = dimMemPermission.getNotIn();
                        if ((columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA)) {
                            // A cell passes when in is empty or contains it and not-in is empty or
                            // lacks it; with in {5,7}, the value 6 fails. The empty branch is the
                            // pass case.
                            if ((in == null || in.isEmpty() || in.contains(object)) && (notIn == null || notIn.isEmpty() || !notIn.contains(object))) {
                            } else {
                                importResult.addError(rowIndex, String.format(ResManager.loadKDString("该用户没有%1$s维度的%2$s的权限。", "PADataadjustBizformPlugin_20", "fi-pa-formplugin"), dimensionNumberMap.get(number).getString("name"), baseDataMap.get(number).get(object).getString("number")));
                            }

                        } else if (columnType == ExcelColumn.ColumnType.ENUM && object instanceof String && comItemMap.get(object) != null && ((in != null && !in.isEmpty() && !in.contains(comItemMap.get(object))) || (notIn != null && !notIn.isEmpty() && notIn.contains(comItemMap.get(object))))) {
                            // Enum cells are checked by the stored value found through comItemMap;
                            // a title with no mapping, or a non-string cell, is not checked.
                            importResult.addError(rowIndex, String.format(ResManager.loadKDString("该用户没有%1$s维度的%2$s的权限。", "PADataadjustBizformPlugin_20", "fi-pa-formplugin"), dimensionNumberMap.get(number).getString("name"), object));

                        }
                    }
                    rowIndex++;
                }
            }
        }
    }

    /**
     * Custom base-data check: returns an error text when a period cell differs from the header
     * period number, and null otherwise. Other columns, or a missing header period, always pass,
     * and the comparison is exact string equality.
     */
    private String checkImportBaseData(ExcelColumn excelColumn, String value, String selectedPeriodNumber) {
        if (PAAnalysisModelHelper.getPeriodDimNum(getAnalysismodel()).equals(excelColumn.getNumber())) {
            if (selectedPeriodNumber != null && !selectedPeriodNumber.equals(value)) {
                return String.format(ResManager.loadKDString("%s与调整单基本信息期间不一致。", "PADataadjustBizformPlugin_18", "fi-pa-formplugin"), excelColumn.getName());
            }
        }
        return null;
    }

    /**
     * Index of the focused card, or -1 when none is focused.
     */
    private int getSummaryCardIndex() {
        AbstractGrid.GridState parentEntryState = ((EntryGrid) this.getControl("summaryentry")).getEntryState();
        return parentEntryState.getFocusRow();
    }

    private void bindImportedData(List<List<Object>> data, List<ExcelColumn> excelColumns) {
        // Rejects an empty file and any file over the row cap, such as one with 1001 rows, before
        // touching the model.
        if (CollectionUtils.isEmpty(data)) {
            throw new KDBizException(ResManager.loadKDString("文件数据内容不能为空。", "PADataadjustBizformPlugin_8", "fi-pa-formplugin"));
        }
        if (data.size() > MAX_ADJSUTENTRY_ROW) {
            throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过1000条。", "PADataadjustBizformPlugin_9", "fi-pa-formplugin"));
        }
        // 清空已有调整后明细信息
        IDataModel model = this.getModel();
        // Existing after rows are deleted first, so an import replaces them rather than adding to
        // them.
        model.deleteEntryData("afteradjustentry");
        int summaryCardIndex = getSummaryCardIndex();
        int[] createIndexes = model.batchCreateNewEntryRow("afteradjustentry", data.size());
        model.beginInit();
        for (int i = 0; i < data.size(); i++) {
            int createIndex = createIndexes[i];
            List<Object> row = data.get(i);
            // colIndex keeps each ExcelColumn aligned with the cell at the same position in the
            // row; it advances even when the column has no _p property.
            int colIndex = 0;
            DynamicObject dynamicObject = model.getEntryRowEntity("afteradjustentry", createIndex, summaryCardIndex);
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (ExcelColumn ec : excelColumns) {
                String number = ec.getNumber();
                ExcelColumn.ColumnType columnType = ec.getColumnType();
                // Columns map to after-entry fields by dimension or measure number plus _p; cells
                // that are null, or whose field is absent, are left empty.
                IDataEntityProperty property = properties.get(number + "_p");
                Object object = row.get(colIndex);
                if (property != null && object != null) {
                    if (columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA) {
                        // Base-data and assistant-data cells hold a primary key, which is loaded
                        // from cache from the field's base entity and set as the object.
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(object, dataEntityType);
                        model.setValue(property, dynamicObject, baseData);
                    } else if (columnType == ExcelColumn.ColumnType.ENUM) {
                        // comboInvertMap turns a displayed enum title into its stored value; an
                        // unknown title is written as it is.
                        Map<String, String> comboInvertMap = ec.getComboInvertMap();
                        if (comboInvertMap != null) {
                            String item = (String) object;
                            model.setValue(property, dynamicObject, comboInvertMap.getOrDefault(item, item));
                        } else {
                            model.setValue(property, dynamicObject, object);
                        }
                    } else {
                        // SIMPLE or TIME
                        model.setValue(property, dynamicObject, object);
                    }
                }
                colIndex++;
            }
        }
        model.endInit();
        getView().updateView("afteradjustentry");
        // Card and bill sums are refreshed after binding.
        reCalcAccItem(summaryCardIndex);
    }

    /**
     * 刷新明细分录行数统计
     */
    private void refreshEntryRowCoutLable() {
        // Counts follow the first selected card, and with no selection the labels are left as they
        // are. setDataChanged(false) keeps the refresh from marking the bill edited.
        int[] selectRows = getSelectRows("summaryentry");
        if (selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        DynamicObjectCollection summaryEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
        DynamicObject summaryEntryRow = summaryEntryColl.get(selectRow);
        setRowCountLable("beforerowcount", summaryEntryRow.getDynamicObjectCollection("beforeadjustentry").size());
        setRowCountLable("afterrowcount", summaryEntryRow.getDynamicObjectCollection("afteradjustentry").size());
        this.getModel().setDataChanged(false);
    }


    private void setRowCountLable(String lableId, int count) {
        Label label = this.getControl(lableId);
        label.setText(String.format(ResManager.loadKDString("共%1$s条", "PADataadjustBizformPlugin_11", "fi-pa-formplugin"), count));
    }


    /**
     * 重新计算累计项的值
     *
     * @param summaryCardIndex 子模块下标
     */
    private void reCalcAccItem(int summaryCardIndex) {
        // Refreshes the bill-level labels across all cards and then only the given card's before,
        // after and gap values, using the header's current accumulation item.
        String accItem = (String) this.getModel().getValue("accuitems");
        // 刷新合计项
        refreshAccuitemsSumLable(accItem);
        refreshAccuItemsSumValueInCard(summaryCardIndex, accItem);
    }

    /**
     * Both add labels open an empty card editor with index -1, and updateadjentry edits the
     * model's current card; both open in edit status.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "addentrylable1":
            case "addentrylable2":
                openSummaryEntry(-1, true);
                break;
            case "updateadjentry":
                openSummaryEntry(this.getModel().getEntryCurrentRowIndex("summaryentry"), true);
                break;
        }
    }

    /**
     * Entity number of the model's generated summary table, built by AnalysisModelTable; the F7
     * lists and the verification loading both use it.
     */
    private String getAnalysisModelGenerateMetaId() {
        long modelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelId);
        return analysisModelTable.buildSummaryEntityNum();
    }

    /**
     * Opens a multi-select list of the generated summary entity, titled with the model name, with
     * filter panels off and the F7DynListPlugin added. The close callback id is the button key
     * plus the suffix. Filters limit the list to common bill data, origin rows not yet used, the
     * adjustment type's condition and the user's dimension permissions.
     */
    private void openModelF7(String itemKey) {
        if (itemKey.equals("advselbefore")) {
            if (!periodNotNullCheck()) {
                return;
            }
        }
        // Replacing needs selected before rows to replace.
        if (itemKey.equals("advrepbefore")) {
            if (!beforeAdjEntrySelectCheck()) {
                return;
            }
        }
        DynamicObject analysismodel = (DynamicObject) this.getModel().getValue("analysismodel");
        String entityId = getAnalysisModelGenerateMetaId();
        ListShowParameter showListForm = CoreShowFormHelper.createShowListForm(entityId, true);
        showListForm.setCaption(analysismodel.getString("name"));
        showListForm.setCustomParam("analysis_model", analysismodel.getPkValue());
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, itemKey + BTN_CLOSECALLBACK_SUFFIX));
        showListForm.setShowFilter(false);
        showListForm.setShowQuickFilter(false);
        //取消F7在点击结果上下文菜单过滤功
        showListForm.setF7ClickByFilter(false);
        showListForm.addCustPlugin("kd.macc.faf.dataadjust.F7DynListPlugin");
        List<QFilter> qFilterList = OperationQfilter(itemKey);
        // OperationQfilter always returns at least the common filter, so this block always runs.
        if (!qFilterList.isEmpty()) {
            DynamicObject dataAdjustType = (DynamicObject) this.getModel().getValue("dataadjusttype");
            logger.info("dataadjusttype is : " + dataAdjustType);
            if (dataAdjustType != null) {
                // A null condition from DataAdjustTypeHelper adds nothing.
                QFilter filter = DataAdjustTypeHelper.getConditionQFilter(entityId, (Long) dataAdjustType.getPkValue(), (Long) analysismodel.getPkValue());
                if (filter != null) {
                    qFilterList.add(filter);
                }
            }
            // 根据分析模型Id查权限
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysismodel.getLong("id"), "pa_analysismodel");
            Set<Object> dimensionIds = analysisModel.getDynamicObjectCollection("dimension_entry").stream().map(x -> x.get("dimension.id")).collect(Collectors.toSet());
            List<QFilter> permissionFilters = PermissionUtil.getDimPermissionFilter(analysismodel.getLong("analysis_system.id"), dimensionIds);
            qFilterList.addAll(permissionFilters);
            showListForm.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        this.getView().showForm(showListForm);
    }

    /**
     * Returns false with a tip when the bill has no cards or no card row is selected.
     */
    private Boolean summaryEntrySelectCheck() {
        if (this.getModel().getEntryEntity("summaryentry").isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先新增调整表调整项。", "PADataadjustBizformPlugin_1", "fi-pa-formplugin"));
            return false;
        }
        if (getSelectRows("summaryentry").length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择调整表调整项。", "PADataadjustBizformPlugin_2", "fi-pa-formplugin"));
            return false;
        }
        return true;
    }

    private Boolean beforeAdjEntrySelectCheck() {
        if (getSelectRows("beforeadjustentry").length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择调整前数据。", "PADataadjustBizformPlugin_3", "fi-pa-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 追加条件过滤选中重复数据
     */
    private List<QFilter> OperationQfilter(String itemKey) {
        // Starts with the common filter from the bill. For select and replace, it adds id not in
        // the origin ids already used by before rows of any card, except rows marked unvalid. With
        // origin 10 valid and origin 11 unvalid, the filter is id not in [10], so 11 can be picked
        // again.
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(DataAdjustUtils.selectRowCommonDataFilter(this.getModel().getDataEntity())));
        IDataModel model = getModel();
        if ("advselbefore".equals(itemKey) || "advrepbefore".equals(itemKey)) {
            List<Long> originid = model.getEntryEntity("summaryentry").stream()
                    .flatMap(r -> r.getDynamicObjectCollection("beforeadjustentry").stream())
                    .filter(r -> !StringUtils.equalsIgnoreCase(r.getString("valid"), "unvalid"))
                    .map(r -> r.getLong("originid")).collect(Collectors.toList());
            if (!originid.isEmpty()) {
                filters.add(new QFilter("id", "not in", originid));
            }
        }
        return filters;
    }

    /**
     * 调整单分录增加修改界面
     *
     * @param summaryIndex 子模块下标
     * @param edit         编辑标识
     */
    private void openSummaryEntry(int summaryIndex, boolean edit) {
        // Index -1 means a new card, and only new cards count against the 50-card cap; a 51st card
        // is refused while editing existing cards still works.
        if (summaryIndex == -1 && getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry").size() >= MAX_SUMMARYENTRY_ROW) {
            getView().showErrorNotification(ResManager.loadKDString("已达到调整单卡片容量上限，不允许新增。", "PADataadjustBizformPlugin_4", "fi-pa-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_summaryentry");
        // pa_summaryentry returns a map to summaryEntryCallback through the summaryEntryViewClose
        // action.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "summaryEntryViewClose"));
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        Map<String, Object> params = new HashMap<>();
        params.put("summaryIndex", summaryIndex);
        if (edit) {
            params.put("status", "status_edit");
        } else {
            params.put("status", "status_view");
        }
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Routes dialog results by action id, and importaction ignores a null result. Exceptions from
     * the handlers are shown as a tip.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        try {
            switch (actionId) {
                case "summaryEntryViewClose":
                    summaryEntryCallback(returnData); //pa_summaryentry界面关闭的回调
                    break;
                case "advselbefore" + BTN_CLOSECALLBACK_SUFFIX:
                    sourceDataCallBack("advselbefore", returnData);
                    break;
                case "advrepbefore" + BTN_CLOSECALLBACK_SUFFIX:
                    sourceDataCallBack("advrepbefore", returnData);
                    break;
                case "importaction":
                    if (returnData != null) {
                        doImport(returnData);
                    }
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }


    /**
     * 获取分录选中的行索引列表
     */
    private int[] getSelectRows(String entryEntityId) {
        // Returns the selected row indexes of the entry's grid; callers treat an empty array as no
        // selection.
        EntryGrid entryGrid = this.getControl(entryEntityId);
        return entryGrid.getEntryState().getSelectedRows();
    }

    /**
     * Checks the before-entry cap for the card at parentIndex. Selecting adds rows, so 900 plus
     * 150 is 1050 and fails. Replacing first subtracts the selected rows, so 900 minus 50 plus 150
     * is 1000 and passes. Returns false when the bill has no cards.
     */
    private boolean entryQuatityCheck(String itemKey, int sourceDataCount, int parentIndex) {
        DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
        if (summaryColl != null && !summaryColl.isEmpty()) {
            DynamicObjectCollection bfColl = summaryColl.get(parentIndex).getDynamicObjectCollection("beforeadjustentry");
            int oriSize = bfColl.size();
            if ("advselbefore".equals(itemKey)) {
                if (oriSize + sourceDataCount > MAX_ADJSUTENTRY_ROW) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("调整前表体行数超过%1$d行，超出的数据可在其他卡片添加。", "PADataadjustBizformPlugin_5", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
                    return false;
                }
            } else if ("advrepbefore".equals(itemKey)) {
                int[] selectRows = getSelectRows("beforeadjustentry");
                if (oriSize - selectRows.length + sourceDataCount > MAX_ADJSUTENTRY_ROW) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("调整前表体行数超过%1$d行，超出的数据可在其他卡片添加。", "PADataadjustBizformPlugin_5", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles the F7 result. Only a ListSelectedRowCollection is used, and a missing grid or an
     * unfocused card makes the call do nothing.
     */
    private void sourceDataCallBack(String itemKey, Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            EntryGrid summaryEntryGrid = this.getControl("summaryentry");
            if (summaryEntryGrid == null) {
                return;
            }
            int parentIndex = summaryEntryGrid.getEntryState().getFocusRow();
            if (parentIndex == -1) {
                return;
            }
            IDataModel model = this.getModel();
            // The cap is checked against the number of picked rows before anything is loaded.
            if (!entryQuatityCheck(itemKey, listSelectedRows.size(), parentIndex)) {
                return;
            }
            String entityId = getAnalysisModelGenerateMetaId();
            // Picked rows are reloaded by their ids from cache, and the map's value order decides
            // the order of the new rows.
            Map<Object, DynamicObject> sourceDataMap = BusinessDataServiceHelper.loadFromCache(entityId, new QFilter[]{new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues())});
            if (!sourceDataMap.isEmpty()) {
                List<DynamicObject> selectData = new ArrayList<>(sourceDataMap.values());
                int[] createNewEntryRowIndex = null;
                if ("advrepbefore".equals(itemKey)) {
                    // For replacement, the selected before rows are deleted before the new rows
                    // are created. The selection is read again here, so it must still be the one
                    // counted by entryQuatityCheck.
                    model.deleteEntryRows("beforeadjustentry", getSelectRows("beforeadjustentry"));
                    createNewEntryRowIndex = model.batchCreateNewEntryRow("beforeadjustentry", selectData.size());
                } else {
                    createNewEntryRowIndex = model.batchCreateNewEntryRow("beforeadjustentry", selectData.size());
                }
                genBfRowBySourceData(parentIndex, selectData, createNewEntryRowIndex);
            }
        }

    }

    /**
     * 调整前的新增行根据源数据赋值
     *
     * @param parentIndex            调整项卡片下标
     * @param selectData             源数据
     * @param createNewEntryRowIndex 新增的调整前分录行下标
     */
    private void genBfRowBySourceData(int parentIndex, List<DynamicObject> selectData, int[] createNewEntryRowIndex) {
        // Fills new before rows from source records: originid takes each record's pk, valid starts
        // as valid, and every before field with a matching source field is copied. selectData must
        // be non-empty, and createNewEntryRowIndex must hold consecutive indexes of the same
        // length.
        IDataModel model = this.getModel();
        // Rows are read as one range from the first to the last new index, which is why the
        // indexes must be consecutive.
        DynamicObject[] createEntryEntity = model.getEntryEntity("beforeadjustentry", createNewEntryRowIndex[0], createNewEntryRowIndex[createNewEntryRowIndex.length - 1] + 1);
        List<IDataEntityProperty> collectionProperties = PADataAdjustDataUtil.entrypropertiesFilter("beforeadjustentry", createEntryEntity[0].getDataEntityType().getProperties());
        List<IDataEntityProperty> f7Properties = PADataAdjustDataUtil.entrypropertiesFilter("beforeadjustentry", selectData.get(0).getDataEntityType().getProperties());
        // Property matching uses the first new row and the first source record as templates for
        // all rows.
        Map<String, IDataEntityProperty> propertyMap = getF7MatchCollectionProperties(collectionProperties, f7Properties);
        model.beginInit();
        for (int i = 0; i < selectData.size(); i++) {
            DynamicObject selectDatum = selectData.get(i);
            model.setValue("originid", selectDatum.getPkValue(), createNewEntryRowIndex[i], parentIndex);
            // 默认valid字段为valid
            model.setValue("valid", "valid", createNewEntryRowIndex[i], parentIndex);

            Set<Map.Entry<String, IDataEntityProperty>> entries = propertyMap.entrySet();
            for (Map.Entry<String, IDataEntityProperty> entry : entries) {
                String fieldKey = entry.getKey();
                IDataEntityProperty sourceProperty = entry.getValue();
                model.setValue(fieldKey, selectDatum.get(sourceProperty), createNewEntryRowIndex[i], parentIndex);
            }
        }
        model.endInit();
        this.getView().updateView("beforeadjustentry");
        // Sums are refreshed for the card the rows were added to.
        reCalcAccItem(parentIndex);
    }


    /**
     * 对分析模型动态维度实体&源事实表运行时实体求交集
     *
     * @param collectionPropertie1       分析模型动态维度实体
     * @param collectionPropertie1Suffix 用于还原collectionPropertie2字段名的后缀
     * @param collectionPropertie2       源事实表运行时实体
     * @param collectionPropertie2Suffix 用于还原collectionPropertie1字段名的后缀
     * @return 分析模型动态维度实体&源事实表运行时实体的交集属性
     */
    private Map<String, IDataEntityProperty> getCollectionMatchProperties(List<IDataEntityProperty> collectionPropertie1, String collectionPropertie1Suffix, List<IDataEntityProperty> collectionPropertie2, String collectionPropertie2Suffix) {
        // Reference-id companions of base-data fields are dropped from both sides first, so only
        // the base-data fields themselves are matched.
        collectionPropertie1 = remove_idProperties(collectionPropertie1);
        collectionPropertie2 = remove_idProperties(collectionPropertie2);
        Map<String, IDataEntityProperty> map = new HashMap<>(collectionPropertie1.size());
        for (IDataEntityProperty collectionProperty1 : collectionPropertie1) {
            String name = collectionProperty1.getName();
            // A pair matches when the property types are identical and the names agree after
            // restoreFieldKey. Each list-1 name is taken with list-2's suffix and each list-2 name
            // with list-1's. The first match wins, and the map is keyed by the list-1 name.
            Optional<IDataEntityProperty> first =
                    collectionPropertie2.stream()
                            .filter(p -> p.getPropertyType() == collectionProperty1.getPropertyType() && GenerateDynamicEntryDTO.restoreFieldKey(p.getName(), null, collectionPropertie1Suffix)
                                    .equals(GenerateDynamicEntryDTO.restoreFieldKey(name, null, collectionPropertie2Suffix))).findFirst();
            first.ifPresent(p -> map.put(name, p));
        }

        return map;
    }

    /**
     * 剔除基础资料属性对应的引用Id属性
     *
     * @param collectionPropertie 字段
     * @return 剔除后的属性集合
     */
    private List<IDataEntityProperty> remove_idProperties(List<IDataEntityProperty> collectionPropertie) {
        // Collects the ref-id property name of each base-data property and filters out the
        // properties with those names; the remaining properties keep their order.
        List<String> refIdPropNames = collectionPropertie.stream().filter(p -> p instanceof BasedataProp).map(p -> ((BasedataProp) p).getRefIdProp().getName()).collect(Collectors.toList());
        return collectionPropertie.stream().filter(p -> !refIdPropNames.contains(p.getName())).collect(Collectors.toList());
    }


    /**
     * 调整前分录界面运行时实体和F7界面动态实体求交集
     *
     * @param collectionProperties 分析模型动态维度实体
     * @param f7Properties         F7界面动态实体
     * @return 调整前分录界面运行时实体和F7界面动态实体求交集的属性
     */
    private Map<String, IDataEntityProperty> getF7MatchCollectionProperties(List<IDataEntityProperty> collectionProperties, List<IDataEntityProperty> f7Properties) {
        // A before field pairs with the first F7 property of the same type whose name, passed
        // through convertToFieldKey with _b, equals the before field name; unmatched before fields
        // are not copied.
        Map<String, IDataEntityProperty> map = new HashMap<>(collectionProperties.size());
        for (IDataEntityProperty collectionProperty : collectionProperties) {
            String name = collectionProperty.getName();
            Optional<IDataEntityProperty> first =
                    f7Properties.stream().filter(p -> p.getPropertyType() == collectionProperty.getPropertyType() && GenerateDynamicEntryDTO.convertToFieldKey(p.getName(), null, "_b").equals(name))
                            .findFirst();
            first.ifPresent(p -> map.put(name, p));
        }

        return map;
    }


    /**
     * 调整表分录调整项界面新增或修改回调处理
     *
     * @param returnData key：属性名；value:属性值
     */
    private void summaryEntryCallback(Object returnData) {
        // Anything but a Map is ignored. summaryIndex and adjsummary_tag are control keys and are
        // not written to the card.
        if (returnData instanceof Map) {
            IDataModel model = this.getModel();
            Map<String, Object> params = (Map<String, Object>) returnData;
            List<String> excludeFields = Arrays.asList("summaryIndex", "adjsummary_tag");
            EntryGrid entryGrid = this.getControl("summaryentry");
            // -1 came from the add labels and creates a card; any other value edits that card in
            // place.
            int index = (int) params.get("summaryIndex");
            if (index != -1) {
                params.entrySet().stream().filter(entry -> !excludeFields.contains(entry.getKey()))
                        .forEach(entry -> model.setValue(entry.getKey(), entry.getValue(), index));
            } else {
                // The new card is focused and selected so later toolbar actions target it, and
                // only its sums are computed.
                int newEntryRow = model.createNewEntryRow("summaryentry");
                entryGrid.getEntryState().setFocusRow(newEntryRow);
                entryGrid.selectRows(newEntryRow);
                params.entrySet().stream().filter(entry -> !excludeFields.contains(entry.getKey()))
                        .forEach(entry -> model.setValue(entry.getKey(), entry.getValue(), newEntryRow));
                this.getView().updateView("beforeadjustentry");
                this.getView().updateView("afteradjustentry");
                // 刷新调整后和平累计项的值
                String accuitem = (String) this.getModel().getValue("accuitems");
                refreshAccuItemsSumValueInCard(newEntryRow, accuitem);
            }
            // The returned map must carry adjtype; a null value would fail in
            // beforeAdjEntryVisibleSetting.
            beforeAdjEntryVisibleSetting((String) params.get("adjtype"));
        }
    }


    /**
     * 根据调整类型设置调整前分录面板是否可见
     */
    private void beforeAdjEntryVisibleSetting(String adjtype) {
        // Hides the before panel only for adjtype 1; adjtype must not be null.
        this.getView().setVisible(!adjtype.equals("1"), "advconap2");
    }

    /**
     * 刷新调整后和平累计项卡片区域的值
     */
    private void refreshAccuItemsSumValueInCard(int index, String accuitems) {
        // -1 means there is no current card, so nothing is computed.
        if (index == -1) {
            return;
        }
        DynamicObject summaryEntryRow = this.getModel().getEntryRowEntity("summaryentry", index);
        if (summaryEntryRow != null) {
            // Sums come from the card's rows in memory for the chosen measure, unlike
            // setAccuItemsOfCard, which reads stored data by bill id.
            BigDecimal bfAdjSum = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryRow, "beforeadjustentry", accuitems);
            setBeforeAdjSumValueInCard(bfAdjSum, index);
            BigDecimal afAdjSum = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryRow, "afteradjustentry", accuitems);
            setAfterAdjSumValueInCard(afAdjSum, index);
            setGapAdjSumValueInCard(bfAdjSum, afAdjSum, index);
        }
    }

    /**
     * 刷新调整后和平累计项单据区域的合计值
     */
    private void refreshAccuitemsSumLable(String accuitem) {
        // Bill-level totals over all cards' rows in memory; with no cards, the before, after and
        // gap labels are reset to zero.
        DynamicObjectCollection summaryEntryColl = this.getModel().getEntryEntity("summaryentry");
        if (summaryEntryColl != null && !summaryEntryColl.isEmpty()) {
            //调整明细表累计项总计
            BigDecimal bfAdjSumTotal = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryColl, "beforeadjustentry", accuitem);
            setBeforeAccuItemsLables(bfAdjSumTotal);
            BigDecimal afAdjSumTotal = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryColl, "afteradjustentry", accuitem);
            setAfterAccuItemsLables(afAdjSumTotal);
            setGapAccuItemsLables(bfAdjSumTotal, afAdjSumTotal);
        } else {
            setBeforeAccuItemsLables(BigDecimal.ZERO);
            setAfterAccuItemsLables(BigDecimal.ZERO);
            setGapAccuItemsLables(BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    /**
     * 删除分录成功后
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Clearing the before entry refreshes the current card and then falls through to refresh
        // the bill labels; clearing the after entry or the cards only refreshes the labels.
        EntryProp entryProp = e.getEntryProp();
        String entryPropName = entryProp.getName();
        String accuitem = (String) this.getModel().getValue("accuitems");
        switch (entryPropName) {
            case "beforeadjustentry":
                refreshAccuItemsSumValueInCard(getModel().getEntryCurrentRowIndex("summaryentry"), accuitem);
            case "afteradjustentry":
            case "summaryentry":
                refreshAccuitemsSumLable(accuitem);
                break;
        }
    }

    /**
     * 删除行的事件处理
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting cards refreshes the labels, renumbers the cards and sets before-panel
        // visibility from the card now at the first deleted index. When no cards remain, both
        // entry panels are hidden. Deleting before or after rows refreshes the first selected
        // card's sums, the row counts and the labels.
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        String accuitem = (String) model.getValue("accuitems");
        switch (entryName) {
            case "summaryentry":
                refreshAccuitemsSumLable(accuitem);
                break;
            case "beforeadjustentry":
            case "afteradjustentry":
                int[] selectRows = getSelectRows("summaryentry");
                if (selectRows.length != 0) {
                    refreshAccuItemsSumValueInCard(selectRows[0], accuitem);
                }
                refreshEntryRowCoutLable();
                refreshAccuitemsSumLable(accuitem);
                break;
        }
        if (entryName.equals("summaryentry")) {
            refreshSummarySeq();
            int[] rowIndexs = e.getRowIndexs();
            if (rowIndexs != null && rowIndexs.length != 0) {
                // After deletion, the row at the first deleted index is the one that moved into
                // its place, or null if the last cards were removed.
                DynamicObject row = this.getModel().getEntryRowEntity("summaryentry", rowIndexs[0]);
                if (row != null) {
                    String adjtype = row.getString("adjtype");
                    beforeAdjEntryVisibleSetting(adjtype);
                }
            }
            DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
            if (summaryColl == null || summaryColl.isEmpty()) {
                this.getView().setVisible(false, "advconap2", "advconap3");
            }
        }
    }

    /**
     * 维度基础资料F7数据筛选
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits a header dimension F7 to single selection, then narrows it by the dimension's
        // group and the user's member permission. The dimension is found by comparing each model
        // dimension's _p field key with the control key.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //设为单选
        param.setMultiSelect(false);

        DynamicObject analysismodel = (DynamicObject) this.getModel().getValue("analysismodel");

        //获取基础数据实体名
        BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
        String baseEntityId = prop.getBaseEntityId();

        ListFilterParameter listFilter = param.getListFilterParameter();

        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue("analysismodel");
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModel.getPkValue(), "pa_analysismodel");
        DynamicObjectCollection dimensionCol = modelDy.getDynamicObjectCollection("dimension_entry");

        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        //获取分组id
        Long groupId = 0L;
        Object dimId = null;
        // Assistant data is filtered by the dimension's assistantsource group, and the loop stops
        // at the first match.
        if ("bos_assistantdata_detail".equals(baseEntityId)) {
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dimensionObj = obj.getDynamicObject("dimension");
                String number = dimensionObj.getString("number");
                if (GenerateDynamicEntryDTO.convertToFieldKey(number, null, "_p").equals(key)) {
                    dimId = dimensionObj.get("id");
                    groupId = (Long) dimensionObj.get("assistantsource_id");
                    break;
                }
            }
            if (groupId != 0L) {
                listFilter.setFilter(new QFilter("group", "=", groupId));
            }
        } else {
            // Other base data is filtered on the dimension's typefield by its group id, only when
            // both are present; with no break in the loop, the last matching dimension wins.
            String typeField = "";
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dimensionObj = obj.getDynamicObject("dimension");
                String number = dimensionObj.getString("number");
                if (GenerateDynamicEntryDTO.convertToFieldKey(number, null, "_p").equals(key)) {
                    typeField = dimensionObj.getString("typefield");
                    dimId = dimensionObj.get("id");
                    groupId = (Long) dimensionObj.get("group_id");
                }
            }
            if (kd.bos.util.StringUtils.isNotEmpty(typeField) && groupId != 0L) {
                listFilter.setFilter(new QFilter(typeField, "=", groupId));
            }
        }

        // The permission filter is applied only when the control matched a model dimension and
        // PermissionUtil returns a filter; it is and-ed to the group filter set above.
        if (dimId != null) {
            QFilter permissionFilter = PermissionUtil.getPermissionIdFilter(analysismodel.getLong("analysis_system.id"), dimId);
            if (permissionFilter != null) {
                QFilter groupFilter = listFilter.getFilter();
                listFilter.setFilter(groupFilter == null ? permissionFilter : groupFilter.and(permissionFilter));
            }
        }


    }
}
