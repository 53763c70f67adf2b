package calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Stand-in for the outside Persian-calendar library that ClassDataHelper imports (not served by the
 * registry here): converts a Gregorian date with the usual arithmetic; only the members called.
 *
 * A Gregorian date in the Persian (solar Hijri) calendar: day, 1-based month and weekday name.
 */
public class PersianDate {
    private static final String[] WEEKDAYS = {"یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    private final int month;
    private final int day;
    private final int dayOfWeek;

    public PersianDate(GregorianCalendar date) {
        int gy = date.get(Calendar.YEAR);
        int gm = date.get(Calendar.MONTH) + 1;
        int gd = date.get(Calendar.DAY_OF_MONTH);
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = (gm > 2) ? (gy + 1) : gy;
        long days = 355666 + (365L * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + daysBeforeMonth[gm - 1];
        int jy = -1595 + (int) (33 * (days / 12053));
        days %= 12053;
        jy += 4 * (int) (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (int) ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        if (days < 186) {
            month = 1 + (int) (days / 31);
            day = 1 + (int) (days % 31);
        } else {
            month = 7 + (int) ((days - 186) / 30);
            day = 1 + (int) ((days - 186) % 30);
        }
        dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public String getWeekdayName() {
        return WEEKDAYS[dayOfWeek - 1];
    }
}
