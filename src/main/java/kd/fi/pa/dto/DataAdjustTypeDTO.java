package kd.fi.pa.dto;

import java.util.List;
import java.util.Set;

/**
 * What an adjustment type sets for one analysis model: the dimensions hidden on the bill, and the
 * dimensions and measures shown first.
 */
public class DataAdjustTypeDTO {

    private final Set<Long> hideDim;
    private final List<Long> priorDimensions;
    private final List<Long> priorMeasures;

    public DataAdjustTypeDTO(Set<Long> hideDim, List<Long> priorDimensions, List<Long> priorMeasures) {
        this.hideDim = hideDim;
        this.priorDimensions = priorDimensions;
        this.priorMeasures = priorMeasures;
    }

    public Set<Long> getHideDim() {
        return hideDim;
    }

    public List<Long> getPriorDimensions() {
        return priorDimensions;
    }

    public List<Long> getPriorMeasures() {
        return priorMeasures;
    }
}
