// Stand-in for the host platform's StringUtils (util): the same checks as the dataentity one.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
