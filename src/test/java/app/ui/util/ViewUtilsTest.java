/*
 * Tests ViewUtils' date text. Server dates in y-m-d form become ddMMyyyy and then ISO. A ddMMyyyy
 * date becomes a day number with a Russian month name, with the year shown only when it is
 * non-zero. The distance between two dates becomes an age phrase with the correct Russian plural.
 */
package app.ui.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ViewUtilsTest {

    @Test
    public void serverDatesBecomeDdMMyyyyAndIso() {
        // Day and month are padded to two digits, so "2020-1-5" becomes 05, 01, 2020 joined as
        // ddMMyyyy.
        assertEquals("05012020", ViewUtils.normalizeDateString("2020-1-5"));
        // a BC date reaches it with the leading '-' cut off: the year is padded to 4 digits
        assertEquals("15030500", ViewUtils.normalizeDateString("500-3-15"));
        assertEquals("", ViewUtils.normalizeDateString(""));
        assertEquals("2020-01-05", ViewUtils.toIsoDate(ViewUtils.normalizeDateString("2020-1-5")));
        // A four-character ddMM value has no year, so it has no ISO form and the result is "".
        assertEquals("", ViewUtils.toIsoDate("0503"));
    }

    @Test
    public void russianDateNamesTheMonthAndShowsOnlyANonZeroYear() {
        String[] months = {"января", "февраля", "марта", "апреля", "мая", "июня",
                "июля", "августа", "сентября", "октября", "ноября", "декабря"};
        for (int m = 1; m <= 12; m++) {
            // With no year, the label is the day without its leading zero, the month name and a
            // trailing space. The loop checks all twelve months this way.
            assertEquals("1 " + months[m - 1] + " ", ViewUtils.formatRussianDateFull(String.format("01%02d", m), false, false));
        }
        assertEquals("5 марта 2021", ViewUtils.formatRussianDate("05032021", false));
        // A true second argument appends " ▼" after the year.
        assertEquals("5 марта 2021 ▼", ViewUtils.formatRussianDate("05032021", true));
        // With both flags false, the full form leaves the year out even when the date has one.
        assertEquals("5 марта ", ViewUtils.formatRussianDateFull("05032021", false, false));
        // BC year (the page adds " до н. э.") and the folk calendar's year 0000
        assertEquals("15 марта 500", ViewUtils.formatRussianDate("15030500", false));
        // Year 0000 and a missing year both print only the day and month, each with the trailing
        // space.
        assertEquals("8 марта ", ViewUtils.formatRussianDate("08030000", false));
        assertEquals("8 марта ", ViewUtils.formatRussianDate("0803", false));
        assertEquals("", ViewUtils.formatRussianDate("", false));
    }

    @Test
    public void ageTextTakesTheRussianPlural() {
        String now = "01062021";
        // Against a fixed "now", the age is in whole years, and under a year it gives the phrase "
        // (Менее года)". The plural follows the number: 1 and 21 take "год", 2 takes "года", and
        // 11, 25 and 112 take "лет". The third argument adds "назад", and a date with no year
        // gives "".
        assertEquals(" (Менее года)", ViewUtils.formatAgeText(now, "01012021", true));
        assertEquals(" (1 год назад)", ViewUtils.formatAgeText(now, "01012020", true));
        assertEquals(" (2 года)", ViewUtils.formatAgeText(now, "01012019", false));
        assertEquals(" (11 лет)", ViewUtils.formatAgeText(now, "01012010", false));
        assertEquals(" (21 год)", ViewUtils.formatAgeText(now, "01012000", false));
        assertEquals(" (25 лет)", ViewUtils.formatAgeText(now, "01011996", false));
        assertEquals(" (112 лет)", ViewUtils.formatAgeText(now, "01011909", false));
        assertEquals("", ViewUtils.formatAgeText(now, "0101", false));
    }
}
