package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: helpers shared by the form plugins
 */
public class FormPluginUtil {

    private FormPluginUtil() {
    }

    /**
     * The dimension of an analysis model that has the given necessity ("necessity_dim" of its dimension
     * entry: "0" org, "1" period, "2" account), or null when the model has none.
     */
    public static DynamicObject getDimension(DynamicObject analysisModel, String necessity) {
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            if (necessity.equals(row.getString("necessity_dim"))) {
                return row.getDynamicObject("dimension");
            }
        }
        return null;
    }
}
