package models;

public class CustomerRecord {
    public String address;
    public String birthday;
    public String campaign;
    public String channel;
    public String city;
    public String company;
    public String country;
    public String customerId;
    public String department;
    public String email;
    public String fax;
    public String firstName;
    public String gender;
    public String language;
    public String lastName;
    public String mobile;
    public String note;
    public String notifyVia;
    public String phone;
    public String preferredContact;
    public String referrer;
    public String rewardPoints;
    public String segment;
    public String source;
    public String state;
    public String tags;
    public String timezone;
    public String title;
    public String zip;

    /**
     * Only the four arguments may be null. Every other field is set to a non-null default.
     */
    public CustomerRecord(String customerId, String firstName, String lastName, String email) {
        this.customerId = customerId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.address = "";
        this.city = "";
        this.state = "";
        // rewardPoints is text and starts as "0", not empty, so it reads as zero points before any
        // value is set.
        this.rewardPoints = "0";
        this.zip = "";
        this.country = "";
        this.phone = "";
        this.mobile = "";
        this.fax = "";
        this.company = "";
        this.title = "";
        this.department = "";
        this.note = "";
        this.tags = "";
        this.segment = "";
        this.source = "";
        this.referrer = "";
        this.campaign = "";
        this.channel = "";
        // preferredContact and notifyVia both default to "Email". All other optional fields start
        // empty.
        this.preferredContact = "Email";
        this.birthday = "";
        this.gender = "";
        this.language = "";
        this.timezone = "";
        this.notifyVia = "Email";
    }
}
