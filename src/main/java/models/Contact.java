package models;

public class Contact {
    public String address;
    public String email;
    public String name;
    public String phone;
    public String id;

    /**
     * Phone and email start empty. The key goes to id and the advisor name to name.
     */
    public Contact(String name, String address) {
        this.id = name;
        this.name = address;
        this.phone = "";
        this.email = "";
    }
}
