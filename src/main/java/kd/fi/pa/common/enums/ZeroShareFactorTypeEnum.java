package kd.fi.pa.common.enums;

/**
 * @Description: how a share rule treats zero or empty share factors ("zerosharefactortype")
 */
public enum ZeroShareFactorTypeEnum {
    NOT_SHARE("A");

    private final String type;

    ZeroShareFactorTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static ZeroShareFactorTypeEnum getDefaultValue() {
        return NOT_SHARE;
    }
}
