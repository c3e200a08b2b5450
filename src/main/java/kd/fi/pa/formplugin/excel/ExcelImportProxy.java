package kd.fi.pa.formplugin.excel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;

/**
 * What the Excel import dialog asks of the form that opened it: the model its columns come from,
 * and the rows that pre-fill the template.
 */
public interface ExcelImportProxy {

    AnalysisModelDTO getAnalysisModelDTO(IFormView parentView);

    List<List<Object>> getExportData(IFormView parentView, List<IDataEntityProperty> properties, Map<String, Object> customMap);
}
