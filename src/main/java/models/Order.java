/*
 * Mutable order holder whose constructor maps orderId to id and customerName to title, leaving the
 * orderId and customerName fields null. Money and date values start at zero, and the lists start
 * empty and mutable. discount is a primitive double, while total and date are boxed Doubles.
 */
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
    public Double total = Double.valueOf(0.0d);
    public String status = "";
    public String note = "";
    public boolean paid = false;
    public String id;
    public String title;
    public Double date = 0.0;
    public String details = "";
    public String category = "";
    public double maxPoints = 0;
    public String classroomId = "";
    public boolean classroomByApp = false;
    public List<List<String>> data = new ArrayList<>();
    public List<List<String>> comments = new ArrayList<>();

    public Order(String orderId, String customerName) {
        this.id = orderId;
        this.title = customerName;
        this.currency = "";
        this.discount = 0.0d;
    }
}
