package models;

public class QuickNote {
    public String id;
    public String content;
    public String type;

    public QuickNote(String id, String content, String type) {
        this.id = id;
        this.content = content;
        this.type = type;
    }
}
