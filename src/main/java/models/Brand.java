package models;

import java.util.ArrayList;
import java.util.List;

public class Brand {
    public String name;
    public List products;

    /**
     * products starts as an empty mutable list, and name is kept as given.
     */
    public Brand(String name) {
        this.products = new ArrayList();
        this.name = name;
    }
}
