// Stand-in for the host platform's Uuid8: short unique ids for runtime metadata.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
