package kd.fi.pa.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;

/**
 * @Description: dimension records (pa_dimension) and the filters they give
 */
public class PADimensionHelper {

    /**
     * @return the dimension record, or null when there is none
     */
    public static DynamicObject loadDimension(long dimensionId) {
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
    }

    /**
     * @param dimensionDy a base data or period dimension
     * @return the filter on its member entity that keeps the members of its group ("typefield" = group),
     * or null when it has no group
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimensionDy) {
        PADimensionTypeEnum type = PADimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
        String typeField = dimensionDy.getString("typefield");
        long groupId = dimensionDy.getLong("group_id");
        if ((type == PADimensionTypeEnum.DATABASE || type == PADimensionTypeEnum.PERIOD) && StringUtils.isNotEmpty(typeField) && groupId != 0L) {
            return new QFilter(typeField, QCP.equals, groupId);
        }
        return null;
    }

    /**
     * @return a new filter on pa_dimension that leaves out the date dimensions
     */
    public static QFilter getNoDateTimeDimFilter() {
        return new QFilter("dimensiontype", QCP.not_equals, PADimensionTypeEnum.DATE.getCode());
    }

    /**
     * @return the model's dimension records by number, in entry order
     */
    public static Map<String, DynamicObject> getDimensionsFromModelMap(Long modelId) {
        Map<String, DynamicObject> dimensions = new LinkedHashMap<>();
        new AnalysisModelDimension(modelId).getDimensionMap().forEach((number, dimension) -> dimensions.put(number, dimension.getDimensionDy()));
        return dimensions;
    }
}
