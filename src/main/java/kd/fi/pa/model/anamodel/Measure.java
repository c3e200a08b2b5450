package kd.fi.pa.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: a measure of an analysis model, over its pa_measure record
 */
public class Measure {

    private final DynamicObject measureDy;

    public Measure(DynamicObject measureDy) {
        this.measureDy = measureDy;
    }

    public Long getId() {
        return measureDy.getLong("id");
    }

    public String getNumber() {
        return measureDy.getString("number");
    }

    public String getName() {
        return measureDy.getString("name");
    }

    /**
     * @return the number of decimals its values are shown with
     */
    public Integer getPrecision() {
        return measureDy.getInt("precision");
    }
}
