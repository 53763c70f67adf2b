/*
 * Mutable holder for one item's listing data, plus settings for categories, custom grades, a grade
 * scale and two charts. The constructor stores name and description and gives every other field a
 * starting value. Lists start empty and mutable, and booleans start false except visible and
 * pointsEnabled. Numbers start at zero, and strings start empty.
 */
package models;

import java.util.ArrayList;
import java.util.List;

public class ProductInfo {
    public String description;
    public boolean featured;
    public List features;
    public List images;
    public String link;
    public String name;
    public boolean onSale;
    public int quantity;
    public double rating;
    public List reviews;
    public int sortOrder;
    public boolean soldOut;
    public List tags;
    public boolean visible;
    public String imageUrl = "";
    public List variants = new ArrayList();
    public double creationTime = 0;
    public String classroomId = "";
    public String term = "";
    public boolean categoryEnabled = false;
    public boolean weightingEnabled = false;
    public boolean pointsEnabled = true;
    public boolean gradeScaleEnabled = false;
    public int chart1Template = 0;
    public int chart2Template = 0;
    /**
     * Typed lists of Price, ItemPrice and ItemPriceOffer. Each starts empty, and those classes
     * default their numeric fields to -1.0.
     */
    public List<Price> categories = new ArrayList<>();
    public List<ItemPrice> customGrades = new ArrayList<>();
    public List<ItemPriceOffer> gradeScale = new ArrayList<>();
    /**
     * Each seat entry is itself a list of strings.
     */
    public List<List<String>> chart1Seats = new ArrayList<>();
    public List<List<String>> chart2Seats = new ArrayList<>();

    public ProductInfo(String name, String description) {
        this.images = new ArrayList();
        this.features = new ArrayList();
        this.reviews = new ArrayList();
        this.tags = new ArrayList();
        this.link = "";
        this.rating = 0.0d;
        this.featured = false;
        this.onSale = false;
        this.soldOut = false;
        this.visible = true;
        this.quantity = 0;
        this.sortOrder = 0;
        this.name = name;
        this.description = description;
    }
}
