package kd.fi.pa.enums;

/**
 * @Description: what a node of the data trace stands for: a summary row, a detail row, or a row
 *               written or read by one business step or bill (derivation, share, adjust, amortize,
 *               generate, compute). An OFF_DETAIL is the offsetting row a step writes into its source.
 */
public enum DataReviewBusinessTypeEnum {
    SUMMARY("summary", "汇总数据"),
    DETAIL("detail", "明细数据"),
    DERIVATION_OFF_DETAIL("derivation_off_detail", "推导冲销明细"),
    DERIVATION_DETAIL("derivation_detail", "推导明细"),
    DERIVATION_SUMMARY("derivation_summary", "推导来源"),
    SHARE_OFF_DETAIL("share_off_detail", "分摊转出明细"),
    SHARE_DETAIL("share_detail", "分摊转入明细"),
    SHARE_SUMMARY("share_summary", "分摊来源"),
    ADJUST_OFF_DETAIL("adjust_off_detail", "调整冲销明细"),
    ADJUST_DETAIL("adjust_detail", "调整明细"),
    ADJUST_SUMMARY("adjust_summary", "调整来源"),
    AMORTIZE_OFF_DETAIL("amortize_off_detail", "摊销转出明细"),
    AMORTIZE_DETAIL("amortize_detail", "摊销转入明细"),
    AMORTIZE_SUMMARY("amortize_summary", "摊销来源"),
    GENERATE_DETAIL("generate_detail", "生成明细"),
    GENERATE_SUMMARY("generate_summary", "生成来源"),
    COMPUTE_DETAIL("compute_detail", "计算明细"),
    COMPUTE_SUMMARY("compute_summary", "计算来源");

    private final String code;
    private final String desc;

    DataReviewBusinessTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static DataReviewBusinessTypeEnum getEnumByCode(String code) {
        for (DataReviewBusinessTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public boolean isDerivation() {
        return name().startsWith("DERIVATION_");
    }

    public boolean isShare() {
        return name().startsWith("SHARE_");
    }

    public boolean isAdjust() {
        return name().startsWith("ADJUST_");
    }

    public boolean isAmortize() {
        return name().startsWith("AMORTIZE_");
    }

    public boolean isGenerate() {
        return name().startsWith("GENERATE_");
    }

    public boolean isCompute() {
        return name().startsWith("COMPUTE_");
    }

    public boolean isDetail() {
        return name().endsWith("DETAIL");
    }

    public boolean isSummary() {
        return name().endsWith("SUMMARY");
    }

    public boolean isBusinessDetail() {
        return isDetail() && this != DETAIL;
    }

    public boolean isBusinessSummary() {
        return isSummary() && this != SUMMARY;
    }

    public boolean isOffDetail() {
        return name().endsWith("_OFF_DETAIL");
    }

    /** The business summary of this type's step or bill: the source row as it stood before it ran. */
    public DataReviewBusinessTypeEnum getBusinessSummary() {
        return valueOf(name().substring(0, name().indexOf('_')) + "_SUMMARY");
    }

    /** The offsetting detail type of this type's step or bill; null for generate and compute, which write none. */
    public DataReviewBusinessTypeEnum getOffDetail() {
        String off = name().substring(0, name().indexOf('_')) + "_OFF_DETAIL";
        for (DataReviewBusinessTypeEnum value : values()) {
            if (value.name().equals(off)) {
                return value;
            }
        }
        return null;
    }
}
