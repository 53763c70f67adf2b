/*
 * Mutable set of display, sorting, attendance and template preferences for one user, each with a
 * declared default. The constructor stores userId and sets only compact, script, font and theme.
 * Everything else keeps its initial value, for example -1 for lastRow, lastColumn, selectedIndex
 * and semesterIndex, and 70 for threshold and gradePercentInt.
 */
package models;

import java.util.ArrayList;
import java.util.List;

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
     * -1 lies outside any zero-based index range, so these values cannot be used directly as list
     * or array indexes until they are assigned.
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
    /**
     * paidCode and draftCode default to the same letters as defaultAttendance and
     * defaultInactiveAttendance, "P" and "D". They are separate fields and change independently.
     */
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
    /**
     * missingText starts equal to missingSymbol1, but the two are independent fields, so changing
     * one does not update the other.
     */
    public String missingText = "MISSING";
    public String emptyText = "";
    public int threshold = 70;
    public int version = 2;
    public int selectedIndex = -1;
    public int semesterIndex = -1;
    public String sortOrder = "last";
    public String assignmentSort = "date";
    public String custom1Title = "";
    public String custom2Title = "";
    public boolean showNumbers = true;
    public boolean showFirstNameFirst = false;
    public String secondaryData = "id";
    public boolean reverseOrder = false;
    public boolean showComments = true;
    public boolean showAssignmentComments = true;
    public boolean useColor = true;
    public String defaultAttendance = "P";
    public String defaultInactiveAttendance = "D";
    public String sumAttendance1 = "";
    public String sumAttendance2 = "";
    public String attendanceLongSymbol = "";
    /**
     * Absence, tardy and missing codes each come in a primary and a secondary slot. Only the first
     * slot of each pair has a non-empty default.
     */
    public String absent1 = "UA";
    public String absent2 = "";
    public String tardy1 = "TU";
    public String tardy2 = "";
    public String missingSymbol1 = "MISSING";
    public String missingSymbol2 = "";
    /**
     * Several integer settings share the starting value 2, so a 2 read back does not show which
     * setting was changed.
     */
    public int attendanceMissingInt = 2;
    public int attendanceTardyEquivalent = 2;
    public int assignmentMissingInt = 2;
    public int improvementNoteInt = 2;
    public int gradePercentInt = 70;
    /**
     * Both coordinate lists start empty, and each entry is a list of strings.
     */
    public List<List<String>> templateCoordinates1 = new ArrayList<>();
    public List<List<String>> templateCoordinates2 = new ArrayList<>();
    public boolean connected = false;
    public boolean verified = false;
    public boolean vertical = false;
    public boolean canImport = true;
    public boolean seatingEnabled = true;
    public boolean templatesEnabled = true;
    public boolean selectable = true;

    /**
     * compact is assigned here rather than at its declaration. script defaults to "western", and
     * font and theme default to empty strings.
     */
    public UserSettings(String userId) {
        this.compact = false;
        this.script = "western";
        this.font = "";
        this.theme = "";
        this.userId = userId;
    }
}
