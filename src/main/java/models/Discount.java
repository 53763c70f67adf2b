package models;

public class Discount {
    public String code;
    public String description;
    public Double percent;
    public String key;
    public Double points;
    public String color;

    /**
     * The argument order is key, points, color. points is boxed and stays null if null is
     * passed.
     */
    public Discount(String code, Double percent, String description) {
        this.key = code;
        this.points = percent;
        this.color = description;
    }
}
