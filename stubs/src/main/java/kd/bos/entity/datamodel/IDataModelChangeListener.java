// Stand-in for the host platform's IDataModelChangeListener: what a model tells its plugins.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
