/*
 * Wraps one non-null object in an unmodifiable one-element list through ImmutableLists.
 */
package models;

import java.util.List;

public abstract class CollectionUtils {
    public static List singletonList(Object obj) {
        return ImmutableLists.listOf(new Object[]{obj});
    }
}
