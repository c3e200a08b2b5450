package kd.fi.pa.formplugin.excel;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;

/**
 * Plugin of the Excel import dialog pa_excelimport, opened with the proxy's key ("proxykey"), the
 * template's file name and the opener's own params ("custommap", Base64). "btndownload" downloads
 * the template of the proxy's model fields, pre-filled with the proxy's rows; a file uploaded on
 * "tbupload" goes back to the opener as an ImportFile.
 */
public class ExcelImportFormPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btndownload");
        ((Toolbar) getControl("tbupload")).addUploadListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        if ("btndownload".equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter parameter = getView().getFormShowParameter();
            ExcelImportProxy proxy = ExcelImportProxyFactory.getProxy(parameter.getCustomParam("proxykey"));
            IFormView parentView = getView().getParentView();
            AnalysisModelDTO dto = proxy.getAnalysisModelDTO(parentView);
            Map<String, Object> customMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(parameter.getCustomParam("custommap"));
            List<List<Object>> rows = proxy.getExportData(parentView, dto.getModelFields(), customMap);
            getView().download(ExcelImportHelper.writeTemplate(parameter.getCustomParam("templateFileName"), dto, rows));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        getView().returnDataToParent(ImportFile.createAttachmentFile((String) evt.getUrls()[0]));
        getView().close();
    }
}
