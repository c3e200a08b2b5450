package kd.fi.pa.enums;

/**
 * @Description: type of a dimension ("dimensiontype" of pa_dimension)
 */
public enum PADimensionTypeEnum {
    DATABASE("1"),
    ASSISTANTDATA("2"),
    DENUMS("3"),
    OTHER("4"),
    PERIOD("5"),
    DATE("6");

    private final String code;

    PADimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PADimensionTypeEnum getEnum(String code) {
        for (PADimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return true when the members are records of an entity, kept as basedata references
     */
    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA || this == PERIOD;
    }
}
