package kd.fi.pa.export.excel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * @Description: what an export, a template or an import of compute-rule dimension rows works on
 */
public class ExportParam {

    /** the analysis model (pa_analysismodel) */
    private DynamicObject analysisModelObj;
    /** the rule's compute dimensions: multi-basedata rows whose fbasedataid is the dimension */
    private DynamicObjectCollection dimensionCol;
    /** the rows to export, by column number; null when there are none */
    private TableValueSetter tableValueSetter;

    public DynamicObject getAnalysisModelObj() {
        return analysisModelObj;
    }

    public void setAnalysisModelObj(DynamicObject analysisModelObj) {
        this.analysisModelObj = analysisModelObj;
    }

    public DynamicObjectCollection getDimensionCol() {
        return dimensionCol;
    }

    public void setDimensionCol(DynamicObjectCollection dimensionCol) {
        this.dimensionCol = dimensionCol;
    }

    public TableValueSetter getTableValueSetter() {
        return tableValueSetter;
    }

    public void setTableValueSetter(TableValueSetter tableValueSetter) {
        this.tableValueSetter = tableValueSetter;
    }
}
