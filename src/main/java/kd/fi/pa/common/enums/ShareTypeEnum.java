/*
 * Maps the one-letter codes of what a share rule shares by to constants, and back through
 * getEnumByType.
 */
package kd.fi.pa.common.enums;

/**
 * @Description: what a share rule shares by ("receiverule" of pa_sharerulenew)
 */
public enum ShareTypeEnum {
    SHARE_FACTOR("A"),
    SHARE_SUBJECT("B"),
    SHARE_AVG("C"),
    SHARE_FIXED("D"),
    SHARE_INDEX("E");

    private final String type;

    ShareTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * A null or unknown code matches no constant and gives null.
     */
    public static ShareTypeEnum getEnumByType(String type) {
        for (ShareTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
