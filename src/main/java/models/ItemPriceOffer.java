package models;

public class ItemPriceOffer {
    public String code;
    public String label;
    /**
     * The amount starts at -1 rather than null, so unboxing works before any assignment.
     */
    public Double amount = Double.valueOf(-1.0d);

    public ItemPriceOffer(String code, String label) {
        this.code = code;
        this.label = label;
    }
}
