package kd.fi.pa.utils;

/**
 * @Description: small helpers of the plugins
 */
public class PAUtil {

    /**
     * @return the object as the type the caller expects (unchecked)
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }
}
