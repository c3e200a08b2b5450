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
    private String id;
    private String fieldId;
    private String key;
    private LocaleString name;
    private Field field;
    private LocaleString width;
    private boolean quickAddNew = true;

    public void setId(String id) {
        this.id = id;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    /** The edit control of the column's field, keyed by the column key. */
    public Control buildRuntimeControl() {
        FieldEdit edit = field instanceof BasedataField ? new BasedataEdit() : field instanceof ComboField ? new ComboEdit() : new TextEdit();
        edit.setKey(key);
        edit.setMustInput(field.isMustInput());
        return edit;
    }
}
