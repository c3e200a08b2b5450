package kd.fi.pa.enums;

/**
 * @Description: actions the task-flow designer sends to the server; the code is the "code" of each event item
 */
public enum TaskNodeActionEnum {
    DELETE_NODE("deleteNode"),
    DELETE_RELATION("deleteRelation"),
    VIEW_NODE("viewNode"),
    SUBMIT("submit");

    private final String code;

    TaskNodeActionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TaskNodeActionEnum getEnumByCode(String code) {
        for (TaskNodeActionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
