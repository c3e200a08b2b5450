// Stand-in for the host platform's IDataEntityType: a data entity's type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
