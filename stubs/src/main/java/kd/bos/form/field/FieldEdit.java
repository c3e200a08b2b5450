// Stand-in for the host platform's FieldEdit: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        log("setMustInput " + key + " " + mustInput);
    }

    /** Binds a control built at runtime to its field, model and entry: here the control is found by its key alone, so nothing is kept. */
    public void setFieldKey(String fieldKey) {
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
    }

    public void setEntryKey(String entryKey) {
    }
}
