package kd.fi.pa.dto;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * A field change (its name, old and new value) that travels as JSON in a confirmation's custom
 * value and is read back when the user answers.
 */
public class ChangeDataDTO {
    private String propName;
    private Object oldValue;
    private Object newValue;

    public ChangeDataDTO() {
    }

    /**
     * Takes the old and new value of the first change of the set; a base data value is kept as a
     * map holding its "id", which is what the JSON gives back.
     */
    public ChangeDataDTO(String propName, ChangeData[] changeSet) {
        this.propName = propName;
        this.oldValue = plain(changeSet[0].getOldValue());
        this.newValue = plain(changeSet[0].getNewValue());
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? Collections.singletonMap("id", ((DynamicObject) value).getPkValue()) : value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
