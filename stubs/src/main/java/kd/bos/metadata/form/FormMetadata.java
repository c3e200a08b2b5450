// Stand-in for the host platform's FormMetadata: a form's runtime metadata; here the form and its entity share one number.
package kd.bos.metadata.form;

public class FormMetadata {
    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
