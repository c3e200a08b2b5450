package kd.fi.pa.enums;

/**
 * @Description: data status of a bill or a task flow: saved, submitted, audited
 */
public enum StatusEnum {
    STORAGE("A"),
    SUBMITTED("B"),
    AUDITED("C");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
