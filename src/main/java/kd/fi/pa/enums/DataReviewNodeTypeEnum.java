package kd.fi.pa.enums;

/**
 * @Description: kinds of node in the data trace graph: a data node, a placeholder for the source of
 *               a business detail (traced when clicked), and the node that offers more share details
 */
public enum DataReviewNodeTypeEnum {
    NODE("node"),
    SOURCE_NODE("source"),
    MORE_NODE("more");

    private final String code;

    DataReviewNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DataReviewNodeTypeEnum getEnumByCode(String code) {
        for (DataReviewNodeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
