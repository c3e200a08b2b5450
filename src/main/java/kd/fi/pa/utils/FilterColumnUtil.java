package kd.fi.pa.utils;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.filter.FilterColumn;
import kd.bos.orm.query.QCP;

/**
 * 列表过滤列工具.
 */
public class FilterColumnUtil {
    private FilterColumnUtil() {
    }

    /**
     * 隐藏指定字段过滤列的比较符.
     *
     * @param columns    the filter columns
     * @param fieldNames the field names whose columns are changed
     * @param hidden     picks the compare types to hide
     */
    public static void hideCompareType(List<FilterColumn> columns, List<String> fieldNames, Predicate<String> hidden) {
        for (FilterColumn column : columns) {
            if (fieldNames.contains(column.getFieldName())) {
                column.getCompareTypes().removeIf(hidden);
            }
        }
    }

    /**
     * 等于比较符.
     *
     * @param compareType the compare type
     * @return true for the equals compare type
     */
    public static boolean excludeEqualCompareType(String compareType) {
        return QCP.equals.equals(compareType);
    }
}
