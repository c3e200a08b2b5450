/*
 * Maps the byte stored as a detail row's data status to a description and to that row's node type
 * in the data trace, with lookups in both directions. Codes run from 0 to 10: derivation, share,
 * adjust and amortize each take an even code, with their offsetting status on the odd code just
 * before it, while generate and compute have no offsetting status.
 */
package kd.fi.pa.enums;

/**
 * @Description: the source of a detail row ("datastatus"): fetched data, or the step or bill that
 *               wrote it; each gives the row's node type in the data trace
 */
public enum DataStatusEnum {
    /**
     * FETCH is the only status that maps to the plain DETAIL type; every other status maps to a
     * business detail type.
     */
    FETCH((byte) 0, "取数", DataReviewBusinessTypeEnum.DETAIL),
    DERIVATION_OFF((byte) 1, "推导冲销", DataReviewBusinessTypeEnum.DERIVATION_OFF_DETAIL),
    DERIVATION((byte) 2, "推导", DataReviewBusinessTypeEnum.DERIVATION_DETAIL),
    SHARE_OFF((byte) 3, "分摊转出", DataReviewBusinessTypeEnum.SHARE_OFF_DETAIL),
    SHARE((byte) 4, "分摊转入", DataReviewBusinessTypeEnum.SHARE_DETAIL),
    ADJUST_OFF((byte) 5, "调整冲销", DataReviewBusinessTypeEnum.ADJUST_OFF_DETAIL),
    ADJUST((byte) 6, "调整", DataReviewBusinessTypeEnum.ADJUST_DETAIL),
    AMORTIZE_OFF((byte) 7, "摊销转出", DataReviewBusinessTypeEnum.AMORTIZE_OFF_DETAIL),
    AMORTIZE((byte) 8, "摊销转入", DataReviewBusinessTypeEnum.AMORTIZE_DETAIL),
    GENERATE((byte) 9, "生成", DataReviewBusinessTypeEnum.GENERATE_DETAIL),
    COMPUTE((byte) 10, "计算", DataReviewBusinessTypeEnum.COMPUTE_DETAIL);

    private final byte code;
    private final String desc;
    private final DataReviewBusinessTypeEnum businessType;

    DataStatusEnum(byte code, String desc, DataReviewBusinessTypeEnum businessType) {
        this.code = code;
        this.desc = desc;
        this.businessType = businessType;
    }

    public byte getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public DataReviewBusinessTypeEnum getBusinessType() {
        return businessType;
    }

    /**
     * A code that matches no constant gives null rather than an exception, so the caller has to
     * handle it.
     */
    public static DataStatusEnum getEnumByCode(byte code) {
        for (DataStatusEnum value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    /**
     * The reverse of getBusinessType; no two constants share a business type, so at most one
     * matches. For example, SHARE_OFF_DETAIL gives SHARE_OFF, while any summary type or null gives
     * null.
     */
    public static DataStatusEnum getEnumByBusinessType(DataReviewBusinessTypeEnum businessType) {
        for (DataStatusEnum value : values()) {
            if (value.businessType == businessType) {
                return value;
            }
        }
        return null;
    }
}
