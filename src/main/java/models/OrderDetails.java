/*
 * Mutable record that combines order fields with a second set of person and parent-contact fields,
 * most of them strings. The constructor's arguments land in id, firstName, lastName and studentId
 * rather than in the same-named fields, and nearly every other field gets a non-null default.
 * Amounts other than total are kept as text, while total and average are doubles starting at -1.0.
 */
package models;

public class OrderDetails {
    public String billingAddress;
    public String cancelReason;
    public String carrier;
    public String comment;
    public String couponCode;
    public String createdAt;
    public String currency;
    public String customerEmail;
    public String customerName;
    public String customerPhone;
    public String discount;
    public String itemCount;
    public String locale;
    public String notes;
    public String notifyVia;
    public String orderId;
    public String paymentMethod;
    public String paymentStatus;
    public String preferredContact;
    public String reference;
    public String returnReason;
    public String shippingAddress;
    public String shippingCost;
    public String shippingMethod;
    public String source;
    public String status;
    public String subtotal;
    public String tax;
    public String trackingNumber;
    /**
     * Primitive double, unlike subtotal, tax and shippingCost, which are strings. The constructor
     * sets it to -1.0.
     */
    public double total;
    public String updatedAt;
    public String id;
    public String studentId = "";
    public String firstName;
    public String lastName;
    public String preferredName = "";
    public String displayName = "";
    public String classroomId = "";
    public String phonetic = "";
    public String pronunciation = "0";
    public String phone = "";
    public String email = "";
    public String address = "";
    public String sdob = "";
    public String gender = "";
    public String advisor = "";
    public String custom1 = "";
    public String custom2 = "";
    public String parent1Name = "";
    public String parent1Phone1 = "";
    public String parent1Phone2 = "";
    public String parent1Email = "";
    public String parent1Contact = "Email";
    public String parent2Name = "";
    public String parent2Phone1 = "";
    public String parent2Phone2 = "";
    public String parent2Email = "";
    public String parent2Contact = "Email";
    /**
     * Starts at -1.0, the same value the constructor gives total.
     */
    public double average = -1.0;
    public String sortKey = "";

    /**
     * Parameter names do not match their targets: orderId goes to id, customerName to firstName,
     * customerEmail to lastName and customerPhone to studentId. The orderId, customerName,
     * customerEmail, customerPhone and reference fields are not assigned here, so they stay null.
     */
    public OrderDetails(String orderId, String customerName, String customerEmail, String customerPhone) {
        this.shippingAddress = "";
        this.billingAddress = "";
        this.status = "";
        this.itemCount = "0";
        this.notes = "";
        this.carrier = "";
        this.trackingNumber = "";
        this.couponCode = "";
        this.currency = "";
        this.paymentMethod = "";
        this.paymentStatus = "";
        this.shippingMethod = "";
        this.createdAt = "";
        this.updatedAt = "";
        this.source = "";
        this.total = -1.0d;
        this.subtotal = "";
        this.tax = "";
        this.shippingCost = "";
        this.discount = "";
        this.notifyVia = "Email";
        this.comment = "";
        this.returnReason = "";
        this.cancelReason = "";
        this.locale = "";
        this.preferredContact = "Email";
        this.id = orderId;
        this.firstName = customerName;
        this.lastName = customerEmail;
        this.studentId = customerPhone;
    }
}
