// Stand-in for the host platform's DynamicProperty: a simple field; its value sits in the row under its name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    protected String name;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Value a new row starts with. */
    public Object defaultValue() {
        return null;
    }

    /** Turns a scenario or user value into the value this field keeps. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    /** A copy of this field for another type (MainEntityType.clone). */
    public DynamicProperty copyProperty() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    private kd.bos.dataentity.entity.LocaleString displayName;
    private boolean mustInput;

    /** The caption, or the name where the metadata gives none. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The type of value the field keeps: here the field's own kind stands for it. */
    @Override
    public Class<?> getPropertyType() {
        return getClass();
    }

    /** Bit flags of kd.bos.entity.FeatureOption: nothing here reads them, so they are not kept. */
    public void setFeatures(int features) {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
