/*
 * Maps the stored string code of a rule's or a rule step's execution status to its constant and
 * back.
 */
package kd.fi.pa.enums;

/**
 * @Description: execution status of a rule or a rule step
 */
public enum ExecutionStatusEnum {
    NEW("new"),
    RUNNING("running"),
    SUCCESS("success");

    private final String code;

    ExecutionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The match is exact and case-sensitive; an unknown or null code gives null.
     */
    public static ExecutionStatusEnum getEnumByCode(String code) {
        for (ExecutionStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
