package models;

import java.util.ArrayList;
import java.util.List;

/**
 * Display and sorting preferences for one user. Every field except userId has a non-null default.
 */
public class UserSettings {
    public boolean compact;
    public String font;
    public String script;
    public String theme;
    public String userId;
    public boolean darkMode = false;
    public List visibleColumns = new ArrayList();
    public List hiddenColumns = new ArrayList();
    /**
     * A value of -1 in both fields means no row or column position is stored yet.
     */
    public int lastRow = -1;
    public int lastColumn = -1;
    public String defaultType = "phone";
    public boolean sortAscending = true;
    public String lastSortKey = "last";
    public String dateField = "date";
    public boolean showAll = true;
    public boolean showDetails = true;
    public boolean showHeaders = true;
    public boolean locked = false;
    public String searchText = "";
    public String filterText = "";
    public String groupBy = "";
    public String paidCode = "P";
    public String draftCode = "D";
    public String idField = "id";
    public String exportPath = "";
    public String importPath = "";
    public String color = "";
    public String size = "";
    public int decimals = 2;
    public int padding = 2;
    public int maxDepth = 2;
    public String missingText = "MISSING";
    public String emptyText = "";
    public int threshold = 70;
    public int version = 2;

    /**
     * Only these five fields are set here. All others come from initializers, which run before
     * this body.
     */
    public UserSettings(String userId) {
        this.compact = false;
        this.script = "western";
        this.font = "";
        this.theme = "";
        this.userId = userId;
    }
}
