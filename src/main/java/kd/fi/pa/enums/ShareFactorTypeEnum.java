package kd.fi.pa.enums;

/**
 * @Description: kinds of share factor ("factortype" of pa_sharefactor)
 */
public enum ShareFactorTypeEnum {
    FIXED("A"),
    PERIOD("B");

    private final String code;

    ShareFactorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
