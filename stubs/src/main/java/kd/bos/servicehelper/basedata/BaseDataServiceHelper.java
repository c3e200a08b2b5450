// Stand-in for the host platform's BaseDataServiceHelper: base data control strategies, kept as "bos_ctrlstrategy" records of the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The control strategies set for an entity's base data in an org, comma-separated ("" when none is set). */
    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        List<String> strategies = new ArrayList<>();
        for (DynamicObject o : Store.current().find("bos_ctrlstrategy", new QFilter("bizobject", "=", entityNumber),
                new QFilter("org", "=", orgId))) {
            strategies.add(o.getString("ctrlstrategy"));
        }
        return String.join(",", strategies);
    }
}
