package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Plugin of the upload result form pa_uploadres: the tip of an import and one line per failed row.
 */
public class PAUploadResShowFormPlugin extends AbstractFormPlugin {

    /** Opens the result form over the owner's form; closeCallBack (may be null) hears it close. */
    public static void openForm(AbstractFormPlugin owner, String tipMessage, List<String> errors, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_uploadres");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("tip", tipMessage);
        parameter.setCustomParam("errors", errors);
        parameter.setCloseCallBack(closeCallBack);
        owner.getView().showForm(parameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("tip", getView().getFormShowParameter().getCustomParam("tip"));
        List<String> errors = getView().getFormShowParameter().getCustomParam("errors");
        for (String error : errors) {
            getModel().setValue("message", error, getModel().createNewEntryRow("errorentry"));
        }
    }
}
