// Stand-in for the host platform's EntryFieldAp: a column of an entry grid; builds the edit control of its field.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntryFieldAp {
    private String key;
    private Field field;

    public void setKey(String key) {
        this.key = key;
    }

    public void setField(Field field) {
        this.field = field;
    }

    // Ids, caption, width and quick-add are the designer's and the client's business: the control is built
    // from the key and the field alone, so they are not kept.
    public void setId(String id) {
    }

    public void setFieldId(String fieldId) {
    }

    public void setName(LocaleString name) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    /** The edit control of the column's field, keyed by the column key. */
    public Control buildRuntimeControl() {
        FieldEdit edit = field instanceof BasedataField ? new BasedataEdit() : field instanceof ComboField ? new ComboEdit() : new TextEdit();
        edit.setKey(key);
        edit.setMustInput(field.isMustInput());
        return edit;
    }
}
