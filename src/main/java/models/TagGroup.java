/*
 * Holds a name, an untyped tags list and a typed calledIds list. Both lists start empty and
 * mutable.
 */
package models;

import java.util.ArrayList;
import java.util.List;

public class TagGroup {
    public String name;
    public List tags;
    public List<String> calledIds = new ArrayList<>();

    public TagGroup(String name) {
        this.tags = new ArrayList();
        this.name = name;
    }
}
