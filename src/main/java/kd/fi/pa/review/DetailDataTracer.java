package kd.fi.pa.review;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Reads the detail rows of an analysis model's generated data. Each detail row names the summary
 * row it is summed into ("summaryid"), the rule execution log of the step or bill that wrote it
 * ("subexeclogid", 0 for fetched data), the bill it belongs to ("parentbillid", 0 when none) and
 * its source ("datastatus"). The filters keep their result for getDetails.
 */
public class DetailDataTracer {
    private final String detailEntityNum;
    private List<DynamicObject> details;

    private DetailDataTracer(DynamicObject analysisModel) {
        this.detailEntityNum = new AnalysisModelTable(analysisModel).buildDetailEntityNum();
    }

    public static DetailDataTracer create(Long modelId) {
        return create(BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel"));
    }

    public static DetailDataTracer create(DynamicObject analysisModel) {
        return new DetailDataTracer(analysisModel);
    }

    /** The summary row's details written before the log, as the log's step found the row. */
    public DetailDataTracer filterDetailsLessThanSubExecLogId(Long summaryId, Long subExecLogId) {
        return filterDetails(new QFilter("summaryid", "=", summaryId), new QFilter("subexeclogid", "<", subExecLogId));
    }

    /** The summary row's details written up to and by the log. */
    public DetailDataTracer filterDetailsLessEqualSubExecLogId(Long summaryId, Long subExecLogId) {
        return filterDetails(new QFilter("summaryid", "=", summaryId), new QFilter("subexeclogid", "<=", subExecLogId));
    }

    /** The details that belong to no bill or to a bill up to the given one. */
    public List<DynamicObject> filterDetailsLessEqualParentBillId(List<DynamicObject> details, Long parentBillId) {
        return details.stream().filter(detail -> detail.getLong("parentbillid") <= parentBillId).collect(Collectors.toList());
    }

    /** The details that pass every filter, in the order they were written. */
    public DetailDataTracer filterDetails(QFilter... filters) {
        this.details = Arrays.asList(BusinessDataServiceHelper.load(detailEntityNum, "", filters, "id"));
        return this;
    }

    public List<DynamicObject> getDetails() {
        return details;
    }

    public DynamicObject queryDetailById(Long detailId) {
        return BusinessDataServiceHelper.loadSingle(detailId, detailEntityNum);
    }
}
