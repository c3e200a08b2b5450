package kd.fi.pa.model.anamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.MeasureTypeEnum;

/**
 * @Description: the measures of an analysis model ("measure_entry")
 */
public class AnalysisModelMeasure extends BaseAnalysisModel {

    private final Map<String, Measure> measureMap = new LinkedHashMap<>();

    private final List<Measure> ordMeasureList = new ArrayList<>();

    public AnalysisModelMeasure(DynamicObject analysisModel) {
        super(analysisModel);
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measureDy = row.getDynamicObject("measure");
            Measure measure = new Measure(measureDy);
            measureMap.put(measure.getNumber(), measure);
            if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measureDy.getString("measuretype"))) {
                ordMeasureList.add(measure);
            }
        }
    }

    /**
     * @return every measure of the model by number, in entry order
     */
    public Map<String, Measure> getMeasureMap() {
        return measureMap;
    }

    /**
     * @return the ordinary (stored, not calculated) measures, in entry order
     */
    public List<Measure> getOrdMeasureList() {
        return ordMeasureList;
    }

    public List<String> getOrdMeasureNumberList() {
        return ordMeasureList.stream().map(Measure::getNumber).collect(Collectors.toList());
    }
}
