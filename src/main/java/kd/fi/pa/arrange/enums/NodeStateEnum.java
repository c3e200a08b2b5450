/*
 * Names the run states of a task-flow node and maps each stored state code back to its constant.
 */
package kd.fi.pa.arrange.enums;

/**
 * @Description: state of a task-flow node in a run
 */
public enum NodeStateEnum {
    UN_EXECUTING("unexecuting"),
    EXECUTING("executing"),
    EXECUTE_SUCCESS("success");

    private final String code;

    NodeStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans all constants in declaration order; an unknown or null code matches none and gives
     * null.
     */
    public static NodeStateEnum getEnumByCode(String code) {
        for (NodeStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
