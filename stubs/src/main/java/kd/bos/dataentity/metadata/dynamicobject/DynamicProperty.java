// Stand-in for the host platform's DynamicProperty: a simple field; its value sits in the row under its name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    protected String name;
    protected DynamicObjectType parent;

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

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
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
            DynamicProperty p = (DynamicProperty) super.clone();
            p.parent = null;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return name;
    }

    private kd.bos.dataentity.entity.LocaleString displayName;
    private int features;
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

    /** Bit flags of kd.bos.entity.FeatureOption. */
    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
