package models;

import java.util.ArrayList;
import java.util.List;

public class Order {
    public String currency;
    public double discount;
    public String customerName;
    public String orderId;
    public List lineItems = new ArrayList();
    public List payments = new ArrayList();
    /**
     * total is boxed but starts at 0, unlike discount, which is a primitive double.
     */
    public Double total = Double.valueOf(0.0d);
    public String status = "";
    public String note = "";
    public boolean paid = false;

    /**
     * Both lists start empty and mutable. currency starts empty and discount at zero.
     */
    public Order(String orderId, String customerName) {
        this.orderId = orderId;
        this.customerName = customerName;
        this.currency = "";
        this.discount = 0.0d;
    }
}
