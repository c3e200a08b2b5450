// Stand-in for the host platform's BaseDataServiceHelper: which base data an organization may use; here the records it created ("createorg"). Control strategies are "bos_ctrlstrategy" records of the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** The records any of the organizations may use (the flag is not modelled here). */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean flag) {
        return new QFilter("createorg", "in", orgIds);
    }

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
