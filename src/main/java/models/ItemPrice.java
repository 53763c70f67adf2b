/*
 * The constructor maps code to key and label to label, leaving the code field null. amount and
 * percent default to -1.0.
 */
package models;

public class ItemPrice {
    public String code;
    public String label;
    public Double amount = Double.valueOf(-1.0d);
    public String key;
    public Double percent = -1.0;

    public ItemPrice(String code, String label) {
        this.key = code;
        this.label = label;
    }
}
