// Stand-in for the host platform's BaseDataServiceHelper: which base data an organization may use; here the records it created ("createorg").
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** The records any of the organizations may use (the flag is not modelled here). */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean flag) {
        return new QFilter("createorg", "in", orgIds);
    }
}
