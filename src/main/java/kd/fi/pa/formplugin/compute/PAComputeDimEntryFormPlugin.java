/*
 * Builds an entry grid whose columns are generated at runtime from the analysis dimensions named
 * in the show parameters "analysismodel" and "computedimension". getDimensionList loads those
 * dimensions once and shares them among three builders that must agree: initRunTimeColumnMeta
 * creates server-side edit controls, getEntityType adds matching properties to a cloned entry row
 * type, and buildColumnUI sends matching column definitions to the client. After new data is
 * created, rows are filled from the JSON in "computedimensionscope_tag". beforeF7Select narrows
 * basedata lookups by the dimension's group, and beforeDoOperation guards validation and row
 * adding. isOpenView decides which entry, "view_entry" or "show_entry", every step works on.
 */
package kd.fi.pa.formplugin.compute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.rule.PAComputeRuleHelper;

/**
 * Registers itself as the F7 listener on every basedata column it creates, so one beforeF7Select
 * handles all dimension lookups.
 */
public class PAComputeDimEntryFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(PAComputeDimEntryFormPlugin.class);
    // 缓存计算范围维度信息，避免多次查询
    private List<Dimension> dimensions;
    /**
     * Extended entity type built by the first successful getEntityType call; later calls return it
     * instead of adding the dimension properties to the row type again. It stays null if building
     * fails.
     */
    private MainEntityType cacheEntityType;
    /**
     * True when the form is opened in VIEW status; it picks the entry key and drives the editor
     * flags and row-number visibility sent to the client.
     */
    private boolean isOpenView = false;

    @Override
    public void initialize() {
        // Must be set before initRunTimeColumnMeta runs, because getShowEntry reads it to choose
        // the container the new controls go into.
        isOpenView = OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus();
        super.initialize();
        initRunTimeColumnMeta();
    }

    /**
     * Every control, property, column and row lookup goes through this key, so view mode and edit
     * mode each use their own entry.
     */
    private String getShowEntry() {
        return isOpenView ? "view_entry" : "show_entry";
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Columns are pushed to the client first, then bindEntryData fills rows into the same
        // entry key.
        buildColumnUI();
        bindEntryData();
    }

    /**
     * 初始化分录标准列
     */
    private void initRunTimeColumnMeta() {
        // Builds one control per dimension. Unsupported types return null and are dropped before
        // createControlIndex registers the controls with the view, so getControl can later find
        // them by key.
        List<Control> controlList = getDimensionList().stream()
                .map(this::buildRunTimeFieldMeta)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        this.getView().createControlIndex(controlList);
    }

    /**
     * Lazily loads and caches the dimensions. When "computedimension" is missing or empty it
     * returns an empty list without caching, so the parameter is re-read on each call.
     */
    private List<Dimension> getDimensionList() {
        if (null != dimensions) {
            return dimensions;
        }
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // The model id is passed through as-is, even when null; only the dimension list is
        // checked.
        Long modelId = (Long) showParameter.getCustomParam("analysismodel");
        List<String> dimList = (List) showParameter.getCustomParam("computedimension");
        if (null == dimList || dimList.isEmpty()) {
            return Collections.emptyList();
        }
        dimensions = PAComputeRuleHelper.getDimensionList(modelId, dimList);
        return dimensions;
    }

    /**
     * 1、创建runtime控件标识
     * 2、动态创建列，并且绑定model
     *
     * @param dimension
     * @return 返回dimension对应的分录列
     */
    private Control buildRunTimeFieldMeta(Dimension dimension) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dimensionObj = dimension.getDimensionDy();
        PADimensionTypeEnum type = dimension.getDimensionType();
        String columnNumber = dimension.getNumber();
        String columnName = dimension.getName();
        String sourceEntity = dimension.getSrcEntityNum();
        // The dimension record's id becomes both the appearance id and the field id of the column,
        // while the metadata field gets a fresh short uuid on each call.
        String pkId = dimensionObj.get("id").toString();

        // 维度分录父容器
        Container entryContainer = (Container) this.getControl(getShowEntry());

        // 创建列meta基本信息
        MainEntityType mainType = model.getDataEntityType();
        // Reads the runtime form metadata by the data entity's number, then its entity metadata.
        // Each new field is appended to that entity's item list so the column has a backing field.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);

        EntryFieldAp entryFieldAp = new EntryFieldAp();

        // 构建Control
        switch (type) {
            // 分录基础资料列
            case DATABASE:
            case ASSISTANTDATA:
            case PERIOD: {
                // meta信息
                BasedataField basedataField = new BasedataField();
                basedataField.setId(Uuid8.generateShortUuid());
                basedataField.setKey(columnNumber);
                basedataField.setName(new LocaleString(columnName));
                basedataField.setBaseEntityId(sourceEntity);
                basedataField.setMustInput(true);
                basedataField.setDisplayProp("name");
                basedataField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(basedataField);

                // 构建field
                entryFieldAp.setId(pkId);
                entryFieldAp.setFieldId(pkId);
                entryFieldAp.setKey(columnNumber);
                entryFieldAp.setName(new LocaleString(columnName));
                entryFieldAp.setField(basedataField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                entryFieldAp.setQuickAddNew(false);

                // 构建Control
                BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                bsEdit.setFieldKey(columnNumber);
                bsEdit.setModel(model);
                bsEdit.setView(view);
                // F7参照显示名称
                bsEdit.setDisplayProp("name");
                bsEdit.setEntryKey(this.getShowEntry());
                // Without this listener the lookup would open with no group filter and without
                // multi-select.
                bsEdit.addBeforeF7SelectListener(this);
                entryContainer.getItems().add(bsEdit);
                return bsEdit;
            }
            // 分录枚举列
            case DENUMS: {
                // meta信息
                ComboField comboField = new ComboField();
                comboField.setId(Uuid8.generateShortUuid());
                comboField.setKey(columnNumber);
                comboField.setName(new LocaleString(columnName));
                comboField.setMustInput(true);
                comboField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(comboField);

                // 构建field
                entryFieldAp.setId(pkId);
                entryFieldAp.setFieldId(pkId);
                entryFieldAp.setKey(columnNumber);
                entryFieldAp.setName(new LocaleString(columnName));
                entryFieldAp.setField(comboField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                // 构建enum
                Map<String, String> enumMap = dimensionObj.getDynamicObjectCollection("entryentityenums")
                        .stream().collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));
                // 构建Control
                ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                comboEdit.setFieldKey(columnNumber);
                comboEdit.setModel(model);
                comboEdit.setView(view);
                comboEdit.setEntryKey(this.getShowEntry());
                // Items come from a HashMap keyed by each enum row's "value", so their order
                // follows hashing, not the order of the enum rows. A repeated value in
                // "entryentityenums" makes Collectors.toMap throw IllegalStateException.
                List<ComboItem> comboItemList = enumMap.entrySet().stream()
                        .map(enumItem -> new ComboItem(new LocaleString(enumItem.getValue()), enumItem.getKey()))
                        .collect(Collectors.toList());
                comboEdit.setComboItems(comboItemList);
                entryContainer.getItems().add(comboEdit);
                return comboEdit;
            }
            case OTHER: {
                // meta信息
                TextField textField = new TextField();
                textField.setId(Uuid8.generateShortUuid());
                textField.setKey(columnNumber);
                textField.setName(new LocaleString(columnName));
                textField.setMustInput(true);
                textField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(textField);

                // 构建field
                entryFieldAp.setId(pkId);
                entryFieldAp.setFieldId(pkId);
                entryFieldAp.setKey(columnNumber);
                entryFieldAp.setName(new LocaleString(columnName));
                entryFieldAp.setField(textField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                // 构建Control
                TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                textEdit.setFieldKey(columnNumber);
                textEdit.setModel(model);
                textEdit.setView(view);
                textEdit.setEntryKey(this.getShowEntry());
                entryContainer.getItems().add(textEdit);
                return textEdit;
            }
            // Any other dimension type yields no control; initRunTimeColumnMeta filters out the
            // null.
            default:
                return null;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Multi-select lets one lookup pick several values of the dimension at once.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        param.setMultiSelect(true);
        BasedataProp prop = (BasedataProp) evt.getProperty();
        String baseEntityId = prop.getBaseEntityId();

        ListFilterParameter listFilter = param.getListFilterParameter();
        BasedataEdit source = (BasedataEdit) evt.getSource();
        // The control key is the dimension number set in buildRunTimeFieldMeta, which is how the
        // clicked column is matched back to its dimension.
        String ctlKey = source.getKey();
        List<Dimension> dimensionList = this.getDimensionList();
        for (Dimension dimension : dimensionList) {
            if (!ctlKey.equals(dimension.getNumber())) {
                continue;
            }
            DynamicObject dimensionObj = dimension.getDimensionDy();
            long groupId;
            String groupKey;
            // Assistant-data lookups filter the "group" field by the dimension's
            // "assistantsource_id". Other basedata lookups filter the field named in "typefield"
            // by "group_id".
            if ("bos_assistantdata_detail".equals(baseEntityId)) {
                // 辅助资料维度：按辅助资料来源分组过滤
                groupId = (Long) dimensionObj.get("assistantsource_id");
                groupKey = "group";
            } else {
                // 基础资料维度：按维度配置的分组字段过滤
                groupId = (Long) dimensionObj.get("group_id");
                groupKey = dimensionObj.getString("typefield");
            }
            // A filter is applied only when both parts are usable. For example, with groupKey
            // "group" and groupId 0 the lookup opens unfiltered. setFilter replaces whatever
            // filter the list parameter already held.
            if (StringUtils.isNotEmpty(groupKey) && groupId != 0) {
                listFilter.setFilter(new QFilter(groupKey, "=", groupId));
            }
            // Dimension numbers are treated as unique, so the first match ends the search.
            break;
        }
    }

    // 动态属性参数构建
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType originalEntityType = e.getOriginalEntityType();
            // A clone is extended rather than the original type, so the shared original entity
            // type gets no per-form dimension properties.
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            if (null == newEntityType) {
                return;
            }
            // Returning the cached type keeps the dimension properties from being added twice when
            // the framework asks again.
            if (null != cacheEntityType) {
                e.setNewEntityType(cacheEntityType);
                return;
            }
            EntryProp entry = (EntryProp) newEntityType.getProperty(getShowEntry());
            DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
            List<Dimension> dimensionList = getDimensionList();
            for (Dimension dimension : dimensionList) {
                DynamicObject dimensionObj = dimension.getDimensionDy();
                String number = dimensionObj.getString("number");
                PADimensionTypeEnum dimensionType = dimension.getDimensionType();
                String name = dimensionObj.getString("name");
                // This map is built for every dimension type but used only in the DENUMS case. A
                // repeated "value" throws, and that exception is caught and logged below.
                Map<String, String> enumMap = dimensionObj.getDynamicObjectCollection("entryentityenums")
                        .stream()
                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));
                switch (dimensionType) {
                    case PERIOD:
                    case DATABASE:
                    case ASSISTANTDATA: {
                        String sourceEntity = dimension.getSrcEntityNum();
                        BasedataProp newBaseDataProperty = new BasedataProp();
                        newBaseDataProperty.setName(number);
                        newBaseDataProperty.setBaseEntityId(sourceEntity);
                        newBaseDataProperty.setDisplayName(new LocaleString(name));
                        newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(sourceEntity));
                        newBaseDataProperty.setFeatures(FeatureOption.Copyable.getValue());

                        // The reference id property matches the source entity's key type, string
                        // or long, and is named "<number>_id". For dimension "dept" that gives
                        // "dept_id".
                        PKFieldProp pkProp = PADimensionModel.isStringPrimaryKeyType(sourceEntity) ? new VarcharProp() : new LongProp();
                        pkProp.setName(number + "_id");

                        newBaseDataProperty.setRefIdProp((IDataEntityProperty) pkProp);
                        newBaseDataProperty.setRefIdPropName(pkProp.getName());
                        newBaseDataProperty.setMustInput(true);
                        // Both the basedata property and its id property must be on the row type
                        // for the reference to be stored and resolved.
                        entryType.addProperty(newBaseDataProperty);
                        entryType.addProperty((DynamicProperty) pkProp);
                        break;
                    }
                    case DENUMS: {
                        ComboProp newComboProperty = new ComboProp();
                        newComboProperty.setName(number);
                        newComboProperty.setDisplayName(new LocaleString(name));
                        List<ValueMapItem> comboItems = enumMap.entrySet()
                                .stream()
                                .map(enumItem -> new ValueMapItem(null, enumItem.getKey(), new LocaleString(enumItem.getValue())))
                                .collect(Collectors.toList());
                        newComboProperty.setComboItems(comboItems);
                        newComboProperty.setFeatures(FeatureOption.Copyable.getValue());
                        newComboProperty.setMustInput(true);
                        entryType.addProperty(newComboProperty);
                        break;
                    }
                    case OTHER: {
                        TextProp newTextProperty = new TextProp();
                        newTextProperty.setName(number);
                        newTextProperty.setDisplayName(new LocaleString(name));
                        newTextProperty.setFeatures(FeatureOption.Copyable.getValue());
                        newTextProperty.setMustInput(true);
                        entryType.addProperty(newTextProperty);
                        break;
                    }
                    default:
                        // An unknown type aborts the whole build. The catch below only logs it, so
                        // cacheEntityType stays null and the next call starts over from a new
                        // clone.
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFlexFormPlugin_2", "fi-pa-formplugin"));
                }
                // Indexes are rebuilt and the partly extended type is published after each
                // dimension, so a failure on a later dimension still leaves the earlier properties
                // in place.
                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }
            // With an empty dimension list the loop is skipped and the unchanged clone is what
            // gets cached.
            newEntityType.createPropIndexsNoCache();
            cacheEntityType = newEntityType;
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            logger.error(String.format("getEntityType error : %s", ex.getMessage()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Only edit mode checks "formvalidate". The early return means the row-limit check below
        // never runs for this operation.
        if (!this.isOpenView && "formvalidate".equals(operateKey)) {
            // 计算范围为空时取消操作
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection(getShowEntry());
            if (entryList.isEmpty()) {
                String msg = ResManager.loadKDString("计算范围不能为空。", "PAComputeFormPlugin_5", "fi-pa-formplugin");
                args.setCancelMessage(msg);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
            }
            return;
        }

        // The check runs before the row is added. With 9,999 rows one more is allowed, and at
        // 10,000 the operation is cancelled with a tip. Unlike validation, this check also applies
        // in view mode.
        if ("newentry".equals(operateKey)) {
            // 限制最多添加1万行
            int rowSize = this.getModel().getEntryEntity(getShowEntry()).size();
            if (rowSize >= 10000) {
                this.getView().showTipNotification(ResManager.loadKDString("分录最多只允许添加1万行。", "PAComputeFormPlugin_4", "fi-pa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 构建列UI
     */
    private void buildColumnUI() {
        try {
            IFormView view = this.getView();
            // Depends on a parent view. Any exception here, including a missing parent, is caught
            // and logged, and then no dynamic columns are sent to the client.
            IFormView parentView = view.getParentView();
            IDataModel parentModel = parentView.getModel();
            if (!parentModel.isDataLoaded()) {
                // 父页面数据未加载时不构建列
                return;
            }
            // 组装编辑列表
            Map<String, Object> entryEntityMap = new HashMap<>();
            // These two entries are sent alongside "columns" in the payload for the client method.
            entryEntityMap.put("rk", "rk");
            entryEntityMap.put("fseq", "fseq");
            List<Map<String, Object>> list = new ArrayList<>(4);
            // 行号
            list.add(genRKColumn());

            List<Dimension> dimensionList = this.getDimensionList();
            for (Dimension dimension : dimensionList) {
                DynamicObject dimensionObj = dimension.getDimensionDy();
                //要动态生成的字段所需的数据
                PADimensionTypeEnum dimensionType = dimension.getDimensionType();
                String number = dimensionObj.getString("number");
                String name = dimensionObj.getString("name");

                Map<String, Object> editorMap;
                switch (dimensionType) {
                    case PERIOD:
                    case DATABASE:
                    case ASSISTANTDATA:
                        editorMap = genF7Editor();
                        break;
                    case DENUMS:
                        editorMap = genEnumEditor();
                        break;
                    case OTHER:
                        editorMap = genTextEditor();
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFlexFormPlugin_2", "fi-pa-formplugin"));
                }
                // Each column's dataIndex is the dimension number, tying it to the row property of
                // the same name added in getEntityType.
                list.add(genColumn(number, name, editorMap, false));
            }
            entryEntityMap.put("columns", list);
            //最终调用createGridColumns接口生成编辑列表
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // Queues the client-side "createGridColumns" call on the current entry with the
            // assembled column list.
            clientViewProxy.preInvokeControlMethod(getShowEntry(), "createGridColumns", entryEntityMap);
        } catch (Exception ex) {
            logger.error(String.format("buildColumnUI error : %s", ex.getMessage()));
        }
    }

    /**
     * 维度分录数据绑定
     */
    private void bindEntryData() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The scope is a JSON object read as a map from string keys to value lists. A missing tag,
        // or no dimensions, leaves the entry empty.
        String dimScope = (String) showParameter.getCustomParam("computedimensionscope_tag");
        if (StringUtils.isEmpty(dimScope)) {
            return;
        }
        List<Dimension> dimensionList = getDimensionList();
        if (dimensionList.isEmpty()) {
            return;
        }
        Map<String, List<Object>> dimMap = SerializationUtils.fromJsonString(dimScope, Map.class);
        // The helper receives the dimensions, the parsed scope, the model and the entry key, and
        // writes the rows into that entry.
        PAComputeRuleHelper.buildDimEntryFromMap(dimensionList, dimMap, this.getModel(), getShowEntry());
    }

    /**
     * The sequence column is hidden in view mode and cannot be filtered or sorted.
     */
    private Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", !isOpenView);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    /**
     * Column keys are client payload names and are used as they stand. "sum" is written only when
     * needSum is true, and every caller in this class passes false.
     */
    private Map<String, Object> genColumn(String key, String name, Map<String, Object> editor, boolean needSum) {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString("100px"));

        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        if (needSum) {
            map.put("sum", 1);
        }
        return map;
    }

    /**
     * The "name" value mirrors the display property set on the runtime BasedataEdit. The "mi" flag
     * flips with isOpenView, like the other editors.
     */
    private Map<String, Object> genF7Editor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "basedata");
        editor.put("con", "");
        editor.put("dsp", "name");
        editor.put("dst", 0);
        editor.put("ep", 0);
        editor.put("mi", !isOpenView);
        editor.put("qan", Boolean.FALSE);
        return editor;
    }

    /**
     * No choices are placed in this editor map; the enum items live on the ComboProp and ComboEdit
     * built elsewhere in this class.
     */
    private Map<String, Object> genEnumEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "combo");
        editor.put("mi", !isOpenView);
        editor.put("eb", Boolean.TRUE);
        editor.put("st", new ArrayList<>(4));
        editor.put("sd", Boolean.FALSE);
        editor.put("vas", "underline");
        return editor;
    }

    /**
     * Text editor settings; only "mi" depends on isOpenView, and the other flags are fixed.
     */
    private Map<String, Object> genTextEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "text");
        editor.put("mi", !isOpenView);
        editor.put("eb", Boolean.TRUE);
        editor.put("isshowtooltip", Boolean.TRUE);
        return editor;
    }
}
