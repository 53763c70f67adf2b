/*
 * Mutable data holder whose constructor puts its name argument into id and truncates weight into
 * the Long date field, so 2.9 becomes 2. The name and weight fields stay null, and code starts
 * empty.
 */
package models;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public List children;
    public String code;
    public List items;
    public String name;
    public Double weight;
    public String id;
    public Long date;
    public List<List<String>> entries = new ArrayList<>();
    public List<List<String>> comments = new ArrayList<>();
    public String notes = "";

    public Category(String name, double weight) {
        this.children = new ArrayList();
        this.items = new ArrayList();
        this.id = name;
        this.date = (long) weight;
        this.code = "";
    }
}
