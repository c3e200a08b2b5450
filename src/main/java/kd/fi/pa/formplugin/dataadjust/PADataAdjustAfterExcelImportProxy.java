/*
 * Gives the data adjustment Excel export its context: an analysis model DTO built from the parent
 * form's adjustment type and a custom parameter, and rows taken from the after-adjustment entry of
 * one summary card.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.fi.pa.formplugin.excel.ExcelImportHelper;
import kd.fi.pa.formplugin.excel.ExcelImportProxy;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;

/**
 * 数据调整Excel导入的数据列获取
 *
 */
public class PADataAdjustAfterExcelImportProxy implements ExcelImportProxy {

    /**
     * Key in customMap for the summary entry row whose after-adjustment rows are exported;
     * getExportData needs it to be present.
     */
    public static final String SUMMARY_CARD_INDEX_KEY = "summaryCardIndex";

    @Override
    public AnalysisModelDTO getAnalysisModelDTO(IFormView parentView) {
        if(parentView==null){
            return null;
        }
        Object analysisModelPk = parentView.getFormShowParameter().getCustomParam("ANALYSISMODELPK");
        DynamicObject dataAdjustType = (DynamicObject) parentView.getModel().getValue("dataadjusttype");
        // Stays null when no adjustment type is chosen and is passed to AnalysisModelDTO.create
        // that way.
        Long adjustTypeId = null;
        if(dataAdjustType!=null){
            adjustTypeId =  (Long) dataAdjustType.getPkValue();
        }
        return AnalysisModelDTO.create(adjustTypeId, analysisModelPk, "pa_dataadjust");
    }


    @Override
    public List<List<Object>> getExportData(IFormView parentView, List<IDataEntityProperty> properties, Map<String, Object> customMap) {
        if(parentView==null){
            return Collections.emptyList();
        }
        Integer index = (Integer)customMap.get(SUMMARY_CARD_INDEX_KEY);
        DynamicObject summaryCard = parentView.getModel().getEntryEntity("summaryentry").get(index);
        DynamicObjectCollection dynamicObjectCollection = summaryCard.getDynamicObjectCollection("afteradjustentry");
        // Each cell comes from the property name with a "_p" suffix, not from the property itself.
        return ExcelImportHelper.buildExportData(dynamicObjectCollection, properties , (dyn, p)-> dyn.get(p.getName()+ "_p"));
    }
}
