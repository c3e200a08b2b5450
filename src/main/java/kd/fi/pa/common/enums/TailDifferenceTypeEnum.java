package kd.fi.pa.common.enums;

/**
 * @Description: how a share rule places the rounding difference ("taildifferencetype")
 */
public enum TailDifferenceTypeEnum {
    MAX_RATE("A");

    private final String type;

    TailDifferenceTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
