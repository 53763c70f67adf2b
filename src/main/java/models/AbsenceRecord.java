package models;

public class AbsenceRecord {
    public String key;
    public String code;
    public String description;
    public String color;
    public double creationTime = 0;
    public boolean absent = false;
    public boolean selected = false;

    public AbsenceRecord(String key, String code, String description, String color) {
        this.key = key;
        this.code = code;
        this.description = description;
        this.color = color;
    }
}
