// Stand-in for the host platform's CollectionUtils (util): the same checks as the orm one.
package kd.bos.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
