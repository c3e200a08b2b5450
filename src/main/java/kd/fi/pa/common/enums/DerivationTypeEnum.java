/*
 * Maps the one-letter derivation mode codes of a derivation rule to constants and back.
 */
package kd.fi.pa.common.enums;

/**
 * @Description: derivation modes of a derivation rule ("derivationmode" of pa_derivationrule)
 */
public enum DerivationTypeEnum {
    DERIVATION_MAPPING_TABLE("A"),
    DERIVATION_MAPPING_RELATIONSHIP("B"),
    DERIVATION_CUSTOM("C");

    private final String type;

    DerivationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares each constant's code in declaration order; an unknown or null type gives null, so
     * callers must handle that case.
     */
    public static DerivationTypeEnum getEnumByType(String type) {
        for (DerivationTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
