/*
 * Holds one analysis model record, given directly or loaded from cache by id from
 * pa_analysismodel, for the subclasses that read their views from it.
 */
package kd.fi.pa.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: an analysis model record (pa_analysismodel), the base of the model's views
 */
public class BaseAnalysisModel {

    private final DynamicObject analysisModelDy;

    public BaseAnalysisModel(Long modelId) {
        this(BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel"));
    }

    public BaseAnalysisModel(DynamicObject analysisModelDy) {
        this.analysisModelDy = analysisModelDy;
    }

    public DynamicObject getAnalysisModelDy() {
        return analysisModelDy;
    }
}
