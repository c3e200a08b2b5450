package kd.fi.pa.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @Description: the data table generated for an analysis model: its summary entity
 * "pa_<model number in lower case>_sum" has one field per dimension and measure, named by their numbers
 */
public class AnalysisModelTable extends BaseAnalysisModel {

    public AnalysisModelTable(Long modelId) {
        super(modelId);
    }

    public AnalysisModelTable(DynamicObject analysisModel) {
        super(analysisModel);
    }

    public String buildSummaryEntityNum() {
        return "pa_" + getAnalysisModelDy().getString("number").toLowerCase() + "_sum";
    }

    /**
     * @return a new filter on pa_analysismodel: the models whose table is generated
     */
    public static QFilter tableCreatedQFilter() {
        return new QFilter("tablecreated", "=", "1");
    }

    /**
     * @return the number of the model's detail entity "pa_<model number in lower case>_detail": the rows each summary row
     * is summed from, with the summary row, rule execution log, bill and source of each
     */
    public String buildDetailEntityNum() {
        return "pa_" + getAnalysisModelDy().getString("number").toLowerCase() + "_detail";
    }
}
