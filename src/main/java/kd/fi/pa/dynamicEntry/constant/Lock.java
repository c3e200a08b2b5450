package kd.fi.pa.dynamicEntry.constant;

/**
 * Lock settings of field controls: the statuses in which a field is locked.
 */
public class Lock {

    private Lock() {
    }

    /** Locked in no status. */
    public static String UNLOCK() {
        return "";
    }
}
