/*
 * Resolves a measure's stored type code, "1" for ordinary and "2" for calculation, to its
 * constant.
 */
package kd.fi.pa.enums;

/**
 * @Description: type of a measure ("measuretype" of pa_measure)
 */
public enum MeasureTypeEnum {
    ORDINARY("1"),
    CALCULATION("2");

    private final String code;

    MeasureTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Any other code, including null, gives null.
     */
    public static MeasureTypeEnum getEnum(String code) {
        for (MeasureTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
