package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * @Description: analysis models (pa_analysismodel) and their dimension and measure numbers
 */
public class PAAnalysisModelHelper {

    /**
     * @return the ids of the system's models whose period dimension takes its members from the base data periods (bd_period)
     */
    public static List<Long> queryModelWithBDPeriodBySystemId(long systemId) {
        List<Long> modelIds = new ArrayList<>();
        for (DynamicObject model : BusinessDataServiceHelper.load("pa_analysismodel", "id,dimension_entry",
                new QFilter[]{new QFilter("analysis_system", QCP.equals, systemId)})) {
            Dimension periodDim = new AnalysisModelDimension(model).getPeriodDim();
            if (periodDim != null && "bd_period".equals(periodDim.getSrcEntityNum())) {
                modelIds.add(model.getLong("id"));
            }
        }
        return modelIds;
    }

    public static String getPeriodDimNum(DynamicObject analysisModel) {
        return new AnalysisModelDimension(analysisModel).getPeriodDim().getNumber();
    }

    /**
     * @return the numbers of the model's dimensions, ordinary measures and calculated measures, as asked, in entry order
     */
    public static List<String> queryModelDimMeasureNums(DynamicObject analysisModel, boolean withDimension, boolean withOrdMeasure,
            boolean withCalcMeasure) {
        List<String> numbers = new ArrayList<>();
        if (withDimension) {
            numbers.addAll(new AnalysisModelDimension(analysisModel).getDimensionMap().keySet());
        }
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = row.getDynamicObject("measure");
            MeasureTypeEnum type = MeasureTypeEnum.getEnum(measure.getString("measuretype"));
            if (withOrdMeasure && type == MeasureTypeEnum.ORDINARY || withCalcMeasure && type == MeasureTypeEnum.CALCULATION) {
                numbers.add(measure.getString("number"));
            }
        }
        return numbers;
    }
}
