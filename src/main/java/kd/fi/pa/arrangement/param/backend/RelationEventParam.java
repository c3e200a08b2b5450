/*
 * Carries the id of the relation that a designer action targets, filled through its setter.
 */
package kd.fi.pa.arrangement.param.backend;

/**
 * @Description: param of a relation action
 */
public class RelationEventParam extends EventParam {

    private String relationId;

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }
}
