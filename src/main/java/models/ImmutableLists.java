package models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableLists {
    // Copies the elements into an unmodifiable list; null elements are rejected
    public static List listOf(Object[] objArr) {
        // A null array fails here with NullPointerException. An empty array yields an empty
        // unmodifiable list.
        ArrayList arrayList = new ArrayList(objArr.length);
        for (Object obj : objArr) {
            Objects.requireNonNull(obj);
            arrayList.add(obj);
        }
        return Collections.unmodifiableList(arrayList);
    }
}
