package kd.fi.pa.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number texts for labels and card fields.
 */
public class FormatUtils {

    private FormatUtils() {
    }

    /**
     * The value rounded to at most the given decimal places, without trailing zeros or an exponent
     * (150.50 gives "150.5"); null counts as zero.
     */
    public static String formatNumber(int precision, BigDecimal value) {
        BigDecimal number = value == null ? BigDecimal.ZERO : value;
        return number.setScale(precision, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
