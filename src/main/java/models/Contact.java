package models;

public class Contact {
    public String address;
    public String email;
    public String name;
    public String phone;

    /**
     * Phone and email start empty. Name and address are kept as given.
     */
    public Contact(String name, String address) {
        this.name = name;
        this.address = address;
        this.phone = "";
        this.email = "";
    }
}
