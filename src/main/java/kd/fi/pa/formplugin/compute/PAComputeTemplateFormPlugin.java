/*
 * Manages the "show_entry" grid of computation-dimension combinations: exports its rows to Excel,
 * downloads an empty template, and imports a spreadsheet back into it, all through
 * ComputeRuleDimExportHandler. Every action first checks that the entry type has dimension fields,
 * and cancels with a tip if it does not. The export parameter combines the analysis model, whose
 * id comes from the "analysismodel" custom show parameter, with the parent view's
 * "computedimension" collection, so a parent view is required. On import, dimension combinations
 * are compared across existing rows and file rows, older duplicates are dropped, and only then are
 * the surviving file rows appended in one batch.
 */
package kd.fi.pa.formplugin.compute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.export.excel.ComputeRuleDimExportHandler;
import kd.fi.pa.export.excel.ExcelColumn;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.impl.ThreeValueTuple;
import kd.fi.pa.rule.PAComputeRuleHelper;

/**
 * Acts as both the toolbar click handler and the upload listener, so button clicks and file
 * uploads from "tbmain" arrive in this one plugin.
 */
public class PAComputeTemplateFormPlugin extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        // Click events and the upload listener are registered on the same toolbar key, so upload()
        // receives files chosen from that toolbar.
        this.addItemClickListeners("tbmain");
        //监听上传组件
        Toolbar toolbar = (Toolbar) this.getControl("tbmain");
        toolbar.addUploadListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Export and template download both need dimension columns; cancelling here keeps
        // itemClick from running either action.
        if ("exportentry".equals(itemKey) || "downtemplate".equals(itemKey)) {
            if (!this.checkModelTip()) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 检查分录字段是否有内容
     */
    private boolean checkModelTip() {
        boolean res = true;
        // An entry type with two or fewer properties is taken to have no computation-dimension
        // fields, and a tip is shown instead.
        int size = this.getModel().getEntryEntity("show_entry").getDynamicObjectType().getProperties().size();
        if (size <= 2) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“计算维度”。",
                    "PAComputeTemplateFormPlugin_3", "fi-pa-formplugin", new Object[0]));
            res = false;
        }
        return res;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "exportentry":
                // 导出当前分录
                this.exportEntry();
                break;
            case "downtemplate":
                // 下载模板文件
                this.downLoadTemplate();
                break;
            default:
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Imports need the same column check as exports; cancelling the event stops the upload
        // before any file is read.
        if (!this.checkModelTip()) {
            evt.setCancel(true);
            return;
        }
        // 导入当前分录
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is processed; any further URLs are ignored.
        if (urls.length > 0) {
            String url = (String) urls[0];
            ComputeRuleDimExportHandler handler = new ComputeRuleDimExportHandler();
            ExportParam ep = this.createExportParam();

            // 获取附件
            ImportFile importFile = ImportFile.createAttachmentFile(url);

            // 获取文件中的数据
            ThreeValueTuple<String, Object, Map<Integer, List<String>>> tvp = handler.importData(importFile, ep);

            TableValueSetter tableValueSetter = (TableValueSetter) tvp.getElement();
            Map<Integer, List<String>> errorMessage = tvp.getValue();

            // 剔除重复组合
            TableValueSetter newTableValueSetter = this.deleteCombinationRepeat(tableValueSetter);

            // 将数据填充到分录
            int successCount = 0;
            if (newTableValueSetter.getCount() > 0) {
                AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
                // beginInit/endInit wrap the batch insert, and updateView then refreshes the grid
                // so the new rows appear.
                abstractFormDataModel.beginInit();
                abstractFormDataModel.batchCreateNewEntryRow("show_entry", newTableValueSetter);
                abstractFormDataModel.endInit();
                this.getView().updateView("show_entry");
                int rowSize = this.getModel().getEntryEntity("show_entry").size();
                // The limit is checked after insertion, so rows past 10000 stay in the entry and
                // only a tip is shown.
                if (rowSize > 10000) {
                    this.getView().showTipNotification(ResManager.loadKDString("分录最多只允许添加1万行。", "PAComputeFormPlugin_4", "fi-pa-formplugin", new Object[0]));
                }
                successCount = newTableValueSetter.getCount();
            }

            // 提示成功消息并显示错误消息
            int errorCount = errorMessage != null ? errorMessage.size() : 0;
            String message = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条。",
                    "PAComputeTemplateFormPlugin_0", "fi-pa-formplugin", new Object[0]), successCount, errorCount);
            // The success/failure summary is shown only when at least one row failed, together
            // with the handler's formatted error detail.
            if (errorCount > 0) {
                message += ResManager.loadKDString("存在导入异常数据。",
                        "PAComputeTemplateFormPlugin_1", "fi-pa-formplugin", new Object[0]);
                this.getView().showMessage(message, handler.showMessage(errorMessage), MessageTypes.Commit);
            }
        }
    }

    /**
     * 下载模板文件
     */
    private void downLoadTemplate() {
        ComputeRuleDimExportHandler handler = new ComputeRuleDimExportHandler();
        ExportParam ep = this.createExportParam();
        String url = handler.downloadTemplate(ep);
        this.getView().download(url);
    }

    /**
     * 导出分录
     */
    private void exportEntry() {
        // Columns are built from the current dimensions, and their numbers become the field names
        // of the exported rows.
        ComputeRuleDimExportHandler handler = new ComputeRuleDimExportHandler();
        ExportParam ep = this.createExportParam();
        List<ExcelColumn> columnList = handler.buildExcelColumnList(ep);
        // 从分录拿值
        TableValueSetter tableValueSetter = this.getEntryValue(columnList);
        // When the entry is empty, getEntryValue returns null and that null is what is passed on
        // to exportData.
        ep.setTableValueSetter(tableValueSetter);
        String url = handler.exportData(ep);
        this.getView().download(url);
    }

    /**
     * Builds the parameter shared by export, template download and import, so all three use the
     * same model and dimension set.
     */
    private ExportParam createExportParam() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) showParameter.getCustomParam("analysismodel");
        DynamicObjectCollection dimCollection = this.getDimCollection();
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        ExportParam ep = new ExportParam();
        ep.setAnalysisModelObj(analysisModelObj);
        ep.setDimensionCol(dimCollection);
        return ep;
    }

    private DynamicObjectCollection getDimCollection() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        // Reads the dimension collection from the parent form's model; a null parent view fails at
        // the getModel call above.
        return (DynamicObjectCollection) parentModel.getValue("computedimension");
    }

    /**
     * 从分录拿值
     */
    private TableValueSetter getEntryValue(List<ExcelColumn> columnList) {
        // 获取分录数据
        int rowCount = this.getModel().getEntryRowCount("show_entry");
        if (rowCount <= 0) {
            return null;
        }
        // 获取勾选行,没有勾选获取全部
        EntryGrid entryGrid = (EntryGrid) this.getControl("show_entry");
        int[] selectRows = entryGrid.getSelectRows();
        // 从字段确定目标位置
        List<String> fieldList = columnList.stream().map(ExcelColumn::getNumber).collect(Collectors.toList());
        // 创建对象方便赋值
        String[] fields = fieldList.toArray(new String[0]);
        TableValueSetter tableValueSetter = new TableValueSetter(fields);
        // Selecting no rows or every row both export all rows; otherwise only the selected rows
        // are exported, in the order the grid reports them.
        if (selectRows == null || selectRows.length <= 0 || selectRows.length == rowCount) {
            // 没有勾选，获取全部
            for (int index = 0; index < rowCount; index++) {
                fillColumnValue(index, columnList, tableValueSetter);
            }
        } else {
            for (int selectRowIndex : selectRows) {
                fillColumnValue(selectRowIndex, columnList, tableValueSetter);
            }
        }
        return tableValueSetter;
    }

    /**
     * 循环列拿字段拿值
     */
    private void fillColumnValue(int rowIndex, List<ExcelColumn> columnList, TableValueSetter tableValueSetter) {
        // Reads one entry row into the setter, one field per column, in column order.
        for (ExcelColumn excelColumn : columnList) {
            String propertyName = excelColumn.getProperty().getName();
            String field = excelColumn.getNumber();
            Object value = this.getModel().getValue(propertyName, rowIndex);
            // A column whose number equals its property name holds a plain value; otherwise the
            // number is "property.subfield" and the value is a base-data object.
            if (propertyName.equals(field)) {
                tableValueSetter.addField(field, new Object[]{value});
            } else {
                // 获取基础资料值
                DynamicObject baseDataValue = (DynamicObject) value;
                // Empty base data is exported as an empty string, so the row keeps one value for
                // every column.
                if (baseDataValue == null) {
                    tableValueSetter.addField(field, new Object[]{""});
                    continue;
                }
                // For a column number such as abc.name, the part after the dot, name, is read from
                // the referenced object.
                String subField = field.split("\\.")[1];
                String subValue = baseDataValue.getString(subField);
                tableValueSetter.addField(field, new Object[]{subValue});
            }
        }
    }

    /**
     * 获取计算维度对象列表
     */
    private List<Dimension> getDimensionList() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) showParameter.getCustomParam("analysismodel");
        // Unlike getDimCollection, this reads the dimension numbers from the show parameter; with
        // none, an empty list comes back and no entry row gets a combination key.
        List<String> dimList = (List<String>) showParameter.getCustomParam("computedimension");
        if (null == dimList || dimList.isEmpty()) {
            return Collections.emptyList();
        }
        return PAComputeRuleHelper.getDimensionList(modelId, dimList);
    }

    /**
     * 删除重复组合
     *
     * @param fileData 表格数据
     */
    private TableValueSetter deleteCombinationRepeat(TableValueSetter fileData) {
        // Entry rows and file rows share one index space: entry rows keep 0..n-1 and file row i
        // becomes i+n, so with 3 entry rows, file row 0 is "3".
        int childEntryRowCount = this.getModel().getEntryRowCount("show_entry");
        int fileDataCount = fileData.getCount();
        // Returns early only when both sides are empty; if either has rows, the merge below still
        // runs.
        if (childEntryRowCount < 1 && fileDataCount < 1) {
            return fileData;
        }
        List<Dimension> dimensionList = this.getDimensionList();
        DynamicObjectCollection dimensionCol = this.getDimCollection();
        // key： 本行维字段，存储维度组合
        // value： 本行索引，所有相同组合行都将index添加到list里
        Map<String, List<String>> combinationMap = new LinkedHashMap<>(1);
        for (int i = 0; i < childEntryRowCount; i++) {
            StringBuilder currentRowCombination = new StringBuilder();
            for (Dimension dimension : dimensionList) {
                DynamicObject dynamicObject = dimension.getDimensionDy();
                PADimensionTypeEnum dimensionType = dimension.getDimensionType();
                String dimensionNumber = dynamicObject.getString("number");

                Object value;
                switch (dimensionType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                    case PERIOD:
                        // Base data, assistant data and period dimensions are compared by their
                        // "_id" field, the others by their plain value.
                        value = this.getModel().getValue(dimensionNumber + "_id", i);
                        break;
                    case OTHER:
                    case DENUMS:
                        value = this.getModel().getValue(dimensionNumber, i);
                        break;
                    default:
                        // Any other dimension type aborts the whole import with this exception.
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型。"
                                , "PAComputeTemplateFormPlugin_2", "fi-pa-formplugin", new Object[0]));
                }
                currentRowCombination.append(',').append(value);
            }
            // The key is the row's values joined by commas; substring(1) drops the leading comma,
            // and a row with no dimensions gets no key.
            if (currentRowCombination.length() > 0) {
                String combinationKey = currentRowCombination.substring(1);
                List<String> combinationRowList = combinationMap.get(combinationKey);
                if (combinationRowList == null) {
                    combinationRowList = new ArrayList<>(1);
                }
                combinationRowList.add(String.valueOf(i));
                combinationMap.put(combinationKey, combinationRowList);
            }
        }
        // 与文件表格合并,分录最后一行index为childEntryRowCount - 1，重新计算index
        for (int i = 0; i < fileDataCount; i++) {
            StringBuilder currentRowCombination = new StringBuilder();
            // File rows are keyed from the parent's dimension collection, whose second property is
            // the dimension object; its number is the column read from the file data.
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dynamicObject = (DynamicObject) obj.get(1);
                String dimensionNumber = dynamicObject.getString("number");
                Object value = fileData.get(dimensionNumber, i);
                currentRowCombination.append(',').append(value);
            }
            if (currentRowCombination.length() > 0) {
                String combinationKey = currentRowCombination.substring(1);
                List<String> combinationRowList = combinationMap.get(combinationKey);
                if (combinationRowList == null) {
                    combinationRowList = new ArrayList<>(1);
                }
                combinationRowList.add(String.valueOf(i + childEntryRowCount));
                combinationMap.put(combinationKey, combinationRowList);
            }
        }
        if (!combinationMap.isEmpty()) {
            List<String> deleteEntryIndexList = new ArrayList<>(childEntryRowCount);
            Set<String> filterTableIndexSet = new HashSet<>(combinationMap.size());
            for (Map.Entry<String, List<String>> entry : combinationMap.entrySet()) {
                List<String> combinationRowList = entry.getValue();
                // 存在重复
                if (combinationRowList != null && combinationRowList.size() > 1) {
                    // 保留最后一个
                    for (int i = 0; i < combinationRowList.size() - 1; i++) {
                        int rowIndex = Integer.parseInt(combinationRowList.get(i));
                        // 是分录，放入删除index
                        if (rowIndex < childEntryRowCount) {
                            deleteEntryIndexList.add(combinationRowList.get(i));
                        }
                        // 是表格数据，从表格中删除
                        else {
                            filterTableIndexSet.add(combinationRowList.get(i));
                        }
                    }
                }
            }

            if (!deleteEntryIndexList.isEmpty()) {
                int[] deleteIndexes = new int[deleteEntryIndexList.size()];
                for (int i = 0; i < deleteIndexes.length; i++) {
                    deleteIndexes[i] = Integer.parseInt(deleteEntryIndexList.get(i));
                }
                // Duplicates in the grid are removed before the file rows are inserted, so the
                // kept file rows land after the remaining entry rows.
                this.getModel().deleteEntryRows("show_entry", deleteIndexes);
            }
            // 从表格数据删除重复行
            if (!filterTableIndexSet.isEmpty()) {
                // The filtered copy keeps the original field order, so the batch insert maps
                // columns exactly as the parsed file did.
                String[] fields = fileData.getFields().toArray(new String[0]);
                TableValueSetter newTableValue = new TableValueSetter(fields);

                for (int tableRowIndex = 0; tableRowIndex < fileDataCount; tableRowIndex++) {
                    // The file index is shifted into the combined index space before it is looked
                    // up among the dropped indexes.
                    String indexStr = String.valueOf(tableRowIndex + childEntryRowCount);
                    if (!filterTableIndexSet.contains(indexStr)) {
                        int fieldIndex = 0;
                        Object[] rowValue = new Object[fields.length];
                        for (String field : fields) {
                            rowValue[fieldIndex++] = fileData.get(field, tableRowIndex);
                        }
                        newTableValue.addRow(rowValue);
                    }
                }
                return newTableValue;
            }
        }
        // When no file row was dropped, the parsed data is returned as it is, even if entry rows
        // were deleted.
        return fileData;
    }

}
