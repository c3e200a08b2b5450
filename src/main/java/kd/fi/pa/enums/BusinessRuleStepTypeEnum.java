package kd.fi.pa.enums;

/**
 * @Description: step types of a business rule ("cardhandletype" of its step entry)
 */
public enum BusinessRuleStepTypeEnum {
    DERIVATION("A"),
    SHARE("B"),
    GENERATE("C"),
    COMPUTE("D");

    private final String code;

    BusinessRuleStepTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static BusinessRuleStepTypeEnum getEnumByCode(String code) {
        for (BusinessRuleStepTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
