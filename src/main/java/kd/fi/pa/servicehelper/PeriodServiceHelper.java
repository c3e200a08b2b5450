package kd.fi.pa.servicehelper;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Period state of the organizations of an analysis model: the period-state entity
 * (pa_periodmanagement, one record per model and organization) lists the open periods, as the
 * period-control dialog opens and closes them.
 */
public class PeriodServiceHelper {
    public static final String ENTITY_PERIODSTATE = "pa_periodmanagement";

    /**
     * @param orgPeriods (organization id, period id) pairs
     * @param open true to ask whether every pair's period is open, false whether every one is closed
     */
    public static boolean checkPeriodOrgTuple(Long modelId, List<Tuple<Long, Long>> orgPeriods, boolean open) {
        for (Tuple<Long, Long> orgPeriod : orgPeriods) {
            QFilter filter = new QFilter("analysismodel", "=", modelId).and("org", "=", orgPeriod.item1)
                    .and("openperiods.fbasedataid_id", "=", orgPeriod.item2);
            if (QueryServiceHelper.exists(ENTITY_PERIODSTATE, new QFilter[]{filter}) != open) {
                return false;
            }
        }
        return true;
    }
}
