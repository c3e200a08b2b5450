// Stand-in for the host platform's Field: a field's design metadata (id, key, caption, must-input).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

public class Field {
    private boolean mustInput;

    // Only must-input reaches the control built from a field (EntryFieldAp); the rest is not kept.
    public void setId(String id) {
    }

    public void setKey(String key) {
    }

    public void setName(LocaleString name) {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
    }
}
