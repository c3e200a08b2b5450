package kd.fi.pa.common.enums;

/**
 * @Description: how a share rule treats negative share factors ("negativesharefactortype")
 */
public enum NegativeShareFactorTypeEnum {
    NORMAL("A");

    private final String type;

    NegativeShareFactorTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static NegativeShareFactorTypeEnum getDefaultValue() {
        return NORMAL;
    }
}
