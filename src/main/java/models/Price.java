/*
 * The constructor maps currency to id and label to title, leaving those two fields null. value and
 * weighting start at -1.0.
 */
package models;

public class Price {
    public String currency;
    public String label;
    public Double value = Double.valueOf(-1.0d);
    public String id;
    public String title;
    public Double weighting = -1.0;

    public Price(String currency, String label) {
        this.id = currency;
        this.title = label;
    }
}
