// Stand-in for the host platform's BasedataField: the design metadata of a lookup field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    // The column's lookup control is built without them (EntryFieldAp), so they are not kept.
    public void setBaseEntityId(String baseEntityId) {
    }

    public void setDisplayProp(String displayProp) {
    }
}
