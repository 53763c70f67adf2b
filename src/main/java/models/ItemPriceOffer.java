/*
 * The constructor puts code into key and label into title, leaving the code and label fields null.
 * amount and percent start at -1.0.
 */
package models;

public class ItemPriceOffer {
    public String code;
    public String label;
    public Double amount = Double.valueOf(-1.0d);
    public String key;
    public String title;
    public Double percent = -1.0;

    public ItemPriceOffer(String code, String label) {
        this.key = code;
        this.title = label;
    }
}
