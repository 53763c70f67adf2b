/*
 * Flat, mutable record of string fields for one person and two parent contacts. The constructor
 * fills four identifying fields from its arguments and gives every other field a non-null default,
 * mostly the empty string. Only id, firstName, lastName and studentId can therefore be null after
 * construction. Numeric-looking values such as rewardPoints and pronunciation are stored as text,
 * defaulting to "0".
 */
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
    public String id;
    public String studentId = "";
    public String preferredName = "";
    public String displayName = "";
    public String classroomId = "";
    public String phonetic = "";
    public String pronunciation = "0";
    public String sdob = "";
    public String advisor = "";
    public String custom1 = "";
    public String custom2 = "";
    public String parent1Name = "";
    public String parent1Phone1 = "";
    public String parent1Phone2 = "";
    public String parent1Email = "";
    /**
     * Both parent contact preferences default to "Email", the same value the constructor gives
     * preferredContact and notifyVia.
     */
    public String parent1Contact = "Email";
    public String parent2Name = "";
    public String parent2Phone1 = "";
    public String parent2Phone2 = "";
    public String parent2Email = "";
    public String parent2Contact = "Email";

    /**
     * Arguments do not map to same-named fields. customerId goes to id and email goes to
     * studentId, while the customerId and email fields themselves are reset to empty strings.
     */
    public CustomerRecord(String customerId, String firstName, String lastName, String email) {
        this.id = customerId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.studentId = email;
        this.email = "";
        this.customerId = "";
        this.address = "";
        this.city = "";
        this.state = "";
        // rewardPoints is a string, so any arithmetic on it needs parsing first; the default "0"
        // parses to zero.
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
        this.preferredContact = "Email";
        this.birthday = "";
        this.gender = "";
        this.language = "";
        this.timezone = "";
        this.notifyVia = "Email";
    }
}
