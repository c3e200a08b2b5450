package kd.fi.pa.dynamicEntry.executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Adds an analysis model's columns to an entry: one field per dimension and ordinary measure, of
 * the kind the model's summary entity gives it, named by the entry's prefix and suffix.
 */
public class GenerateDynamicEntryExecutor {

    private final long analysisModelId;

    /** The second argument is passed as 0 by every caller and changes nothing here. */
    public GenerateDynamicEntryExecutor(long analysisModelId, long unused) {
        this.analysisModelId = analysisModelId;
    }

    public void registerDynamicCol(EntityType entryType, GenerateDynamicEntryDTO dto) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        MainEntityType summaryType = EntityMetadataCache.getDataEntityType(new AnalysisModelTable(model).buildSummaryEntityNum());
        for (String number : PAAnalysisModelHelper.queryModelDimMeasureNums(model, true, true, false)) {
            IDataEntityProperty field = summaryType.getProperty(number);
            if (field != null) {
                DynamicProperty column = ((DynamicProperty) field).copyProperty();
                column.setName(GenerateDynamicEntryDTO.convertToFieldKey(number, dto.getPrefix(), dto.getSuffix()));
                entryType.addProperty(column);
            }
        }
    }
}
