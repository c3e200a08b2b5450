package kd.fi.pa.enums;

/**
 * @Description: type of a dimension ("dimensiontype" of pa_dimension), with the codes of PADimensionTypeEnum
 */
public enum DimensionTypeEnum {
    DATABASE,
    ASSISTANTDATA,
    DENUMS,
    OTHER,
    PERIOD,
    DATE;

    public static DimensionTypeEnum getEnum(String code) {
        PADimensionTypeEnum type = PADimensionTypeEnum.getEnum(code);
        return type == null ? null : valueOf(type.name());
    }

    /**
     * @return true when the members are records of an entity, kept as basedata references
     */
    public static boolean isDataBaseType(DimensionTypeEnum type) {
        return type != null && PADimensionTypeEnum.valueOf(type.name()).isDataBaseType();
    }
}
