package models;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public List children;
    public String code;
    public List items;
    public String name;
    public Double weight;

    public Category(String name, double weight) {
        this.children = new ArrayList();
        this.items = new ArrayList();
        this.name = name;
        // weight arrives as a primitive and is boxed here, so it is never null at first.
        this.weight = Double.valueOf(weight);
        this.code = "";
    }
}
