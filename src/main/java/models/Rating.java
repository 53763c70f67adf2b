package models;

public class Rating {
    public String itemId;
    public String reviewer;
    public double score;

    /**
     * The score starts at 0, so an unrated item and a zero score look the same.
     */
    public Rating(String itemId, String reviewer) {
        this.itemId = itemId;
        this.reviewer = reviewer;
        this.score = 0.0d;
    }
}
