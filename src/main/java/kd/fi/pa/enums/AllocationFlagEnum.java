package kd.fi.pa.enums;

/**
 * @Description: where a share rule's allocation flag takes its value from ("f_flagtype" of its flag entry)
 */
public enum AllocationFlagEnum {
    VALUE("A"),
    SENDER("B");

    private final String code;

    AllocationFlagEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
