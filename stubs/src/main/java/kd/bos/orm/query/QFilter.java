// Stand-in for the host platform's QFilter: a condition evaluated against the in-memory store; and/or change the filter in place.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public static boolean matchAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates this condition, then its and/or parts left to right. */
    public boolean match(DynamicObject row) {
        boolean result = matchSelf(row);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).match(row);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject row) {
        if ("1".equals(property) && QCP.equals.equals(cp)) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> found = Store.path(row, property);
        if (QCP.is_null.equals(cp)) {
            return found.stream().allMatch(QFilter::isBlank);
        }
        if (QCP.is_notnull.equals(cp)) {
            return found.stream().anyMatch(v -> !isBlank(v));
        }
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        if (cp.equals(QCP.not_in) || cp.equals(QCP.not_equals) || cp.equals(QCP.not_equals2)) {
            String positive = cp.equals(QCP.not_in) ? QCP.in : QCP.equals;
            return found.stream().noneMatch(v -> test(v, positive));
        }
        return found.stream().anyMatch(v -> test(v, cp));
    }

    private boolean test(Object actual, String op) {
        switch (op) {
            case QCP.equals:
                return same(actual, value);
            case QCP.in:
                return values(value).stream().anyMatch(v -> same(actual, v));
            case QCP.like:
                return actual != null && text(actual).matches(likePattern(String.valueOf(value)));
            case "not like":
                return actual == null || !text(actual).matches(likePattern(String.valueOf(value)));
            case QCP.large_than:
                return compare(actual, value) > 0;
            case QCP.large_equals:
                return compare(actual, value) >= 0;
            case QCP.less_than:
                return compare(actual, value) < 0;
            case QCP.less_equals:
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("compare operator not known here: " + op);
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            return Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(v);
    }

    private static boolean isBlank(Object v) {
        return v == null || "".equals(text(v)) || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static String text(Object v) {
        Object p = plain(v);
        return p == null ? "" : p.toString();
    }

    private static BigDecimal number(Object v) {
        Object p = plain(v);
        if (p instanceof Number) {
            return new BigDecimal(p.toString());
        }
        if (p == null) {
            return null;
        }
        try {
            return new BigDecimal(p.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean same(Object a, Object b) {
        Object pa = plain(a);
        Object pb = plain(b);
        if (pa instanceof Date || pb instanceof Date) {
            return pa != null && pb != null && compare(pa, pb) == 0;
        }
        if (pa instanceof Number || pb instanceof Number) {
            BigDecimal na = pa == null ? BigDecimal.ZERO : number(pa);
            BigDecimal nb = pb == null ? BigDecimal.ZERO : number(pb);
            return na != null && nb != null && na.compareTo(nb) == 0;
        }
        return text(pa).equals(text(pb));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        Object pa = plain(a);
        Object pb = plain(b);
        if (pa == null || pb == null) {
            return pa == pb ? 0 : (pa == null ? -1 : 1);
        }
        if (pa instanceof Date && pb instanceof Date) {
            return ((Date) pa).compareTo((Date) pb);
        }
        BigDecimal na = number(pa);
        BigDecimal nb = number(pb);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return text(pa).compareTo(text(pb));
    }

    private static String likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return "(?s)" + sb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The parts joined by "and": this condition and each and-ed filter's parts; a filter holding an "or" stays whole. */
    public QFilter[] recombine() {
        if (nests.stream().anyMatch(n -> "or".equals(n[0]))) {
            return toArray();
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (Object[] n : nests) {
            parts.addAll(Arrays.asList(((QFilter) n[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }
}
