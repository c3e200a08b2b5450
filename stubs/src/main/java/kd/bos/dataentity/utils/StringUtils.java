// Stand-in for the host platform's StringUtils (dataentity): emptiness, blankness and comparison of texts.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Splits on any of the separator characters; empty tokens are dropped. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder token = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (separatorChars.indexOf(c) >= 0) {
                if (token.length() > 0) {
                    out.add(token.toString());
                }
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        if (token.length() > 0) {
            out.add(token.toString());
        }
        return out.toArray(new String[0]);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
