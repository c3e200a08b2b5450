package kd.fi.pa.enums;

/**
 * @Description: the condition of a compute rule's scope row ("concondition"); ALL takes every
 *               member of the row's dimension
 */
public enum FilterConditionEnum {
    ALL("A");

    private final String code;

    FilterConditionEnum(String code) {
        this.code = code;
    }

    public static FilterConditionEnum getFilterConditionEnum(String code) {
        for (FilterConditionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
