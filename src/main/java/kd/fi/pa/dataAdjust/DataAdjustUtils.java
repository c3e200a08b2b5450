package kd.fi.pa.dataAdjust;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Rules of the adjustment bill's before rows, which are taken from the model's summary entity.
 */
public class DataAdjustUtils {

    private DataAdjustUtils() {
    }

    /**
     * Per stored bill, the source ids of its before rows that are no longer valid: the summary
     * record they were taken from is gone.
     */
    public static Map<Long, Set<Long>> getUnValidDataId(Object[] billPks) {
        Map<Long, Set<Long>> unvalid = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("pa_dataadjust", "", new QFilter[]{new QFilter("id", "in", billPks)})) {
            Set<Long> originIds = new HashSet<>();
            for (DynamicObject card : bill.getDynamicObjectCollection("summaryentry")) {
                card.getDynamicObjectCollection("beforeadjustentry").forEach(row -> originIds.add(row.getLong("originid")));
            }
            String entityNum = new AnalysisModelTable(bill.getLong("analysismodel_id")).buildSummaryEntityNum();
            QueryServiceHelper.query(entityNum, "id", new QFilter[]{new QFilter("id", "in", originIds)}).forEach(row -> originIds.remove(row.getLong("id")));
            unvalid.put(bill.getLong("id"), originIds);
        }
        return unvalid;
    }

    /**
     * The summary records a bill may take rows from: those of its period and, unless the bill
     * adjusts across organizations, of its organization.
     */
    public static QFilter selectRowCommonDataFilter(DynamicObject bill) {
        AnalysisModelDimension dimensions = new AnalysisModelDimension(bill.getLong("analysismodel_id"));
        QFilter filter = new QFilter("1", "=", 1);
        if (bill.getDynamicObject("period") != null) {
            filter.and(dimensions.getPeriodDim().getNumber(), "=", bill.getLong("period_id"));
        }
        if (!bill.getBoolean("crossorg") && bill.getDynamicObject("createorg") != null) {
            filter.and(dimensions.getOrgDim().getNumber(), "=", bill.getLong("createorg_id"));
        }
        return filter;
    }
}
