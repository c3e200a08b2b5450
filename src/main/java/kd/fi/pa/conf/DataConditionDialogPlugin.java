package kd.fi.pa.conf;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.dto.TagTextFiledData;

/**
 * Opens the data-range (condition) dialog, which edits the condition held in a text field and
 * its tag field and returns the filled {@link TagTextFiledData} to the form that opened it.
 */
public class DataConditionDialogPlugin {
    public static final String FORM_ID = "pa_datacondition";

    /**
     * Opens the dialog as a modal child of the owner's form, with the data's params (for example
     * "model" and "exclude") as custom params and the data itself as "data"; its return data comes
     * back to the owner under the action id.
     */
    public static void openBy(AbstractFormPlugin owner, TagTextFiledData data, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCaption(data.getCaption());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(data.getParams());
        parameter.setCustomParam("data", data);
        parameter.setCloseCallBack(new CloseCallBack(owner, actionId));
        owner.getView().showForm(parameter);
    }
}
