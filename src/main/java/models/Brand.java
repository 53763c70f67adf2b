package models;

import java.util.ArrayList;
import java.util.List;

public class Brand {
    public String name;
    public List products;
    public String studentId;
    public List<List<String>> notes = new ArrayList<>();

    /**
     * products starts as an empty mutable list, and the student key goes to studentId.
     */
    public Brand(String name) {
        this.products = new ArrayList();
        this.studentId = name;
    }
}
