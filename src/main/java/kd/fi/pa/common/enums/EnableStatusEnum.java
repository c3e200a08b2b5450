package kd.fi.pa.common.enums;

/**
 * @Description: the "enable" value of base data that is in use
 */
public enum EnableStatusEnum {
    enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
