/*
 * The constructor maps itemId to id and reviewer to title, leaving those fields null. score and
 * creationTime start at zero.
 */
package models;

public class Rating {
    public String itemId;
    public String reviewer;
    public double score;
    public String id;
    public String title;
    public double creationTime = 0;

    public Rating(String itemId, String reviewer) {
        this.id = itemId;
        this.title = reviewer;
        this.score = 0.0d;
    }
}
