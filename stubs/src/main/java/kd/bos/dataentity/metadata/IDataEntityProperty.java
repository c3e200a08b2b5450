// Stand-in for the host platform's IDataEntityProperty: a field of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    void setValueFast(Object dataEntity, Object value);
}
