// Stand-in for the host platform's MetadataDao: runtime metadata of a form and its entity, from metadata/<number>.json.
package kd.bos.metadata.dao;

import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** Here a form's metadata is known by its number, and the form and its entity share it. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    /** A fresh copy on every call: the caller may add items to it. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null || !Meta.exists(id)) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata();
    }
}
