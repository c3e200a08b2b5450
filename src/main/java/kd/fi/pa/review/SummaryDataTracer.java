package kd.fi.pa.review;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Reads the summary rows of an analysis model's generated data: one field per dimension and
 * measure, named by their numbers.
 */
public class SummaryDataTracer {
    private final String summaryEntityNum;

    private SummaryDataTracer(DynamicObject analysisModel) {
        this.summaryEntityNum = new AnalysisModelTable(analysisModel).buildSummaryEntityNum();
    }

    public static SummaryDataTracer create(Long modelId) {
        return create(BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel"));
    }

    public static SummaryDataTracer create(DynamicObject analysisModel) {
        return new SummaryDataTracer(analysisModel);
    }

    /** The summary row, with the given fields or (null) all of them. */
    public DynamicObject querySummaryData(Long summaryId, String selectFields) {
        return selectFields == null ? BusinessDataServiceHelper.loadSingle(summaryId, summaryEntityNum)
                : BusinessDataServiceHelper.loadSingle(summaryId, summaryEntityNum, selectFields);
    }
}
