package kd.fi.pa.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.PADimensionTypeEnum;

/**
 * @Description: a dimension of an analysis model, over its pa_dimension record
 */
public class Dimension {

    private final DynamicObject dimensionDy;

    public Dimension(DynamicObject dimensionDy) {
        this.dimensionDy = dimensionDy;
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public Long getId() {
        return dimensionDy.getLong("id");
    }

    public String getNumber() {
        return dimensionDy.getString("number");
    }

    public String getName() {
        return dimensionDy.getString("name");
    }

    public PADimensionTypeEnum getDimensionType() {
        return PADimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
    }

    /**
     * @return the entity whose records are the members: the dimension source (its pk is the entity
     * number) for base data and period dimensions, bos_assistantdata_detail for assistant data, else null
     */
    public String getSrcEntityNum() {
        PADimensionTypeEnum type = getDimensionType();
        if (type == PADimensionTypeEnum.ASSISTANTDATA) {
            return "bos_assistantdata_detail";
        }
        DynamicObject source = dimensionDy.getDynamicObject("dimensionsource");
        if ((type == PADimensionTypeEnum.DATABASE || type == PADimensionTypeEnum.PERIOD) && source != null) {
            return source.getPkValue().toString();
        }
        return null;
    }
}
