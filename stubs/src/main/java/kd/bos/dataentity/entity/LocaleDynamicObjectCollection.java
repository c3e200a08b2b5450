// Stand-in for the host platform's LocaleDynamicObjectCollection: a multi-language text as rows of "localeid" and the text.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }

    /** The rows of a field's text: one per language, the text under the field's name. */
    public static LocaleDynamicObjectCollection of(String field, LocaleString text) {
        DynamicObjectType rowType = new DynamicObjectType(field);
        rowType.addProperty(new TextProp("localeid"));
        rowType.addProperty(new TextProp(field));
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(rowType, null);
        if (text != null) {
            for (Map.Entry<String, String> e : text.entrySet()) {
                DynamicObject row = rows.addNew();
                row.set("localeid", e.getKey());
                row.set(field, e.getValue());
            }
        }
        return rows;
    }
}
