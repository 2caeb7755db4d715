/*
 * Holds one calendar event as a serializable bean with public fields, and translates its EventType
 * to storage keys and display titles and back. getTypeTitle and parseType undo each other for
 * every type but UNKNOWN, whose blank title parses as NATIONAL_CALENDAR like any unmatched text.
 * formatDate turns epoch seconds into text at a fixed GMT+3 offset.
 */
package app.billing;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CalendarEvent implements Serializable {
    public int id = 0;
    public String title = "";
    public boolean isBookmarked = false;
    public String date = "";
    public String imageUrl = "";
    public String description = "";
    public String shortText = "";
    public int moonTime = 0;
    public boolean beforeChrist = false;
    public int userEventId = 0;
    public String deathDate = "00000000";
    public String pageUrl = "";

    /**
     * Left null by the no-argument constructor; the static switches throw NullPointerException on
     * a null type.
     */
    public CalendarEvent.EventType type;
    public boolean isFloating;

    public CalendarEvent(String title, String date, boolean isFloating, String imageUrl, String description, CalendarEvent.EventType type) {
        this.title = title;
        this.date = date;
        this.isFloating = isFloating;
        this.imageUrl = imageUrl;
        this.description = description;
        this.type = type;
    }

    public CalendarEvent() {
    }

    /**
     * HOLIDAY and SAME_DAY_RANDOM share "holiday". UNKNOWN and the default branch, which
     * PERSONAL_CALENDAR reaches, both give "cityday". A key therefore cannot always be mapped back
     * to a single type.
     */
    public static String getTypeKey(CalendarEvent.EventType type) {
        String key;
        switch (type) {
            case NAME_DAY:
                key = "name";
                break;
            case HOLIDAY:
            case SAME_DAY_RANDOM:
                key = "holiday";
                break;
            case UNKNOWN:
                key = "cityday";
                break;
            case MOON_CALENDAR:
                key = "moon";
                break;
            case PERSON:
                key = "birthdate";
                break;
            case SAME_DAY_EVENT:
                key = "event";
                break;
            case NATIONAL_CALENDAR :
                key = "folk_calendar";
                break;
            default:
                key = "cityday";
        }

        return key;
    }

    /**
     * Matches the exact title text. Any other string, including the NATIONAL_CALENDAR title
     * itself, falls to the default. UNKNOWN is never returned, and a null title throws
     * NullPointerException.
     */
    public static CalendarEvent.EventType parseType(String typeTitle) {
        CalendarEvent.EventType type;
        switch (typeTitle) {
            case "День рождения":
                type = CalendarEvent.EventType.PERSON;
                break;
            case "Именины":
                type = CalendarEvent.EventType.NAME_DAY;
                break;
            case "Также в этот день":
                type = CalendarEvent.EventType.SAME_DAY_RANDOM;
                break;
            case "В этот день произошло":
                type = CalendarEvent.EventType.SAME_DAY_EVENT;
                break;
            case "Личный календарь":
                type = CalendarEvent.EventType.PERSONAL_CALENDAR;
                break;
            case "Праздник":
                type = CalendarEvent.EventType.HOLIDAY;
                break;
            case "Лунный календарь":
                type = CalendarEvent.EventType.MOON_CALENDAR;
                break;
            default:
                type = CalendarEvent.EventType.NATIONAL_CALENDAR;
                break;
        }

        return type;
    }

    public String getTypeName() {
        return getTypeTitle(this.type);
    }

    /**
     * The default branch is the title used for NATIONAL_CALENDAR.
     */
    public static String getTypeTitle(CalendarEvent.EventType type) {
        switch (type) {
            case PERSONAL_CALENDAR:
                return "Личный календарь";
            case SAME_DAY_RANDOM:
                return "Также в этот день";
            case NAME_DAY:
                return "Именины";
            case SAME_DAY_EVENT:
                return "В этот день произошло";
            case PERSON:
                return "День рождения";
            case UNKNOWN:
                return " ";
            case MOON_CALENDAR:
                return "Лунный календарь";
            case HOLIDAY:
                return "Праздник";
            default:
                return "Этот день в народном календаре";
        }

    }

    /**
     * Multiplying by 1000L widens to long first: 1,700,000,000 seconds times 1000 would overflow
     * int, but as long it gives 1,700,000,000,000 ms. The formatter is pinned to GMT+3, so the
     * output does not depend on the device time zone.
     */
    public static String formatDate(int seconds) {
        Date date = new Date(seconds * 1000L);
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        return format.format(date);
    }

    public static enum EventType {
        PERSONAL_CALENDAR,
        HOLIDAY,
        SAME_DAY_RANDOM,
        NAME_DAY,
        SAME_DAY_EVENT,
        PERSON,
        NATIONAL_CALENDAR,
        MOON_CALENDAR,
        UNKNOWN;

        private EventType() {
        }
    }
}
