package models;

public class Discount {
    public String code;
    public String description;
    public Double percent;

    /**
     * The argument order is code, percent, description. percent is boxed and stays null if null is
     * passed.
     */
    public Discount(String code, Double percent, String description) {
        this.code = code;
        this.percent = percent;
        this.description = description;
    }
}
