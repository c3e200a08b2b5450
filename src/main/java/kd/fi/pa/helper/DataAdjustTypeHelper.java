package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.DataAdjustTypeDTO;

/**
 * What an adjustment type (pa_dataadjusttype) sets for an analysis model: its row of
 * "entryentity" whose analmodel is the model.
 */
public class DataAdjustTypeHelper {

    private DataAdjustTypeHelper() {
    }

    /** The type's setting for the model; with no type, or no row for the model, nothing is hidden or put first. */
    public static DataAdjustTypeDTO queryModelSetting(Long adjustTypeId, Long modelId) {
        DynamicObject row = modelRow(adjustTypeId, modelId);
        if (row == null) {
            return new DataAdjustTypeDTO(new HashSet<>(), new ArrayList<>(), new ArrayList<>());
        }
        return new DataAdjustTypeDTO(new HashSet<>(ids(row, "hide_dim")), ids(row, "dimension"), ids(row, "measure"));
    }

    /**
     * The type's data range for the model as a filter on the model's summary entity, or null when
     * none is set. The range (checkcondition_tag) names the allowed members of dimensions by
     * number, as {"customer": ["C71", "C72"]}; a base data dimension is matched on its members'
     * numbers.
     */
    public static QFilter getConditionQFilter(String summaryEntityNum, Long adjustTypeId, Long modelId) {
        DynamicObject row = modelRow(adjustTypeId, modelId);
        if (row == null || StringUtils.isBlank(row.getString("checkcondition_tag"))) {
            return null;
        }
        MainEntityType summaryType = EntityMetadataCache.getDataEntityType(summaryEntityNum);
        QFilter filter = null;
        for (Map.Entry<String, Object> range : JSON.parseObject(row.getString("checkcondition_tag")).entrySet()) {
            String field = summaryType.getProperty(range.getKey()) instanceof BasedataProp ? range.getKey() + ".number" : range.getKey();
            QFilter next = new QFilter(field, "in", range.getValue());
            filter = filter == null ? next : filter.and(next);
        }
        return filter;
    }

    private static DynamicObject modelRow(Long adjustTypeId, Long modelId) {
        if (adjustTypeId == null || adjustTypeId == 0L) {
            return null;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(adjustTypeId, "pa_dataadjusttype");
        if (type == null) {
            return null;
        }
        return type.getDynamicObjectCollection("entryentity").stream().filter(r -> r.getLong("analmodel_id") == modelId).findFirst().orElse(null);
    }

    private static List<Long> ids(DynamicObject row, String field) {
        List<Long> ids = new ArrayList<>();
        row.getDynamicObjectCollection(field).forEach(r -> ids.add(r.getLong("fbasedataid_id")));
        return ids;
    }
}
