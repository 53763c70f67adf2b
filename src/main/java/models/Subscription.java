/*
 * Mutable holder whose constructor stores plan in id, not in plan, and starts rating and maxRating
 * at the same boxed 5.0. Status and title start empty, active and called start false, x and y
 * start at 0.0, and both lists start empty.
 */
package models;

import java.util.ArrayList;
import java.util.List;

public class Subscription {
    public boolean active;
    public List items;
    public Double maxRating;
    public String plan;
    public Double rating;
    public String status;
    public String id;
    public String title = "";
    public boolean called = false;
    public Double x = 0.0;
    public Double y = 0.0;
    public List<String> students = new ArrayList<>();

    public Subscription(String plan) {
        this.items = new ArrayList();
        this.id = plan;
        this.status = "";
        Double defaultRating = Double.valueOf(5.0d);
        this.rating = defaultRating;
        this.maxRating = defaultRating;
        this.active = false;
    }
}
