/*
 * Builds a lookup of an analysis model's dimensions from the model record's "dimension_entry"
 * rows, keyed by dimension number in entry order, and picks out the organization, period and
 * account dimensions by each row's "necessity_dim" code. Both constructors run init once after the
 * base class holds the model record, so the getters return state fixed at construction.
 */
package kd.fi.pa.model.anamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: the dimensions of an analysis model ("dimension_entry"); "necessity_dim" marks the
 * organization ("0"), period ("1") and account ("2") dimensions
 */
public class AnalysisModelDimension extends BaseAnalysisModel {

    /**
     * A later row with the same dimension number replaces the earlier value but keeps the earlier
     * key's place in the order.
     */
    private final Map<String, Dimension> dimensionMap = new LinkedHashMap<>();

    /**
     * Stays null when no row is marked "0" (likewise period and account); when several rows share
     * a code, the last one wins.
     */
    private Dimension orgDim;

    private Dimension periodDim;

    private Dimension accountDim;

    public AnalysisModelDimension(Long modelId) {
        super(modelId);
        init();
    }

    public AnalysisModelDimension(DynamicObject analysisModel) {
        super(analysisModel);
        init();
    }

    private void init() {
        for (DynamicObject row : getAnalysisModelDy().getDynamicObjectCollection("dimension_entry")) {
            Dimension dimension = new Dimension(row.getDynamicObject("dimension"));
            dimensionMap.put(dimension.getNumber(), dimension);
            String necessity = row.getString("necessity_dim");
            if ("0".equals(necessity)) {
                orgDim = dimension;
            } else if ("1".equals(necessity)) {
                periodDim = dimension;
            } else if ("2".equals(necessity)) {
                accountDim = dimension;
            }
        }
    }

    /**
     * @return the model's dimensions by number, in entry order
     */
    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    public Dimension getOrgDim() {
        return orgDim;
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }

    public Dimension getAccountDim() {
        return accountDim;
    }
}
