/*
 * Resolves the necessity code of a model dimension; the only known code is "0", as ORG.
 */
package kd.fi.pa.enums;

/**
 * @Description: necessity of a model dimension (pa_analysismodel dimension_entry.necessity_dim)
 */
public enum DimensionNecessityEnum {
    ORG("0");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    /**
     * Any other code, including null, gives null.
     */
    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
