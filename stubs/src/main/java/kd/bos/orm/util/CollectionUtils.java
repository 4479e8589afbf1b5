/*
 * Stand-in for the host platform: emptiness checks on collections (ORM utilities).
 */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
