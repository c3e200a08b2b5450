package kd.fi.pa.enums;

/**
 * @Description: node types of a task flow; the code is kept in the node's "nodetype"
 */
public enum TaskNodeTypeEnum {
    DATA_FETCH("datafetch"),
    BUSINESS_RULE("businessrule"),
    RULE_GROUP("rulegroup"),
    DATA_CHECK("datacheck"),
    SHARE_FACTOR("sharefactor");

    private final String code;

    TaskNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TaskNodeTypeEnum getEnumByCode(String code) {
        for (TaskNodeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
