/*
 * Tests SoapSync's parsing helpers without a network. The checks are: mapping server type keys
 * back to EventType, collecting event ids from a day's JSON reply, and taking the text of the
 * return element out of a SOAP envelope. A malformed or empty reply gives "".
 */
package app.sync;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import app.billing.CalendarEvent;
import app.billing.CalendarEvent.EventType;

public class SoapSyncTest {

    @Test
    public void typeFromKeyInvertsTheKeysTheAppSends() {
        EventType[] served = {EventType.HOLIDAY, EventType.SAME_DAY_RANDOM, EventType.NAME_DAY,
                EventType.SAME_DAY_EVENT, EventType.PERSON, EventType.NATIONAL_CALENDAR};
        for (EventType type : served) {
            // "holiday" alone cannot tell SAME_DAY_RANDOM from HOLIDAY, so the second argument
            // decides: "true" gives SAME_DAY_RANDOM, "false" gives HOLIDAY. Both getTypeKey and
            // typeToKey must produce keys that round-trip this way.
            String noHoliday = type == EventType.SAME_DAY_RANDOM ? "true" : "false";
            assertEquals(type, SoapSync.typeFromKey(CalendarEvent.getTypeKey(type), noHoliday));
            assertEquals(type, SoapSync.typeFromKey(SoapSync.typeToKey(type), noHoliday));
        }
        // An empty flag falls back to HOLIDAY. "my" maps to PERSONAL_CALENDAR, and a key the code
        // does not know maps to UNKNOWN.
        assertEquals(EventType.HOLIDAY, SoapSync.typeFromKey("holiday", ""));
        assertEquals(EventType.PERSONAL_CALENDAR, SoapSync.typeFromKey("my", ""));
        assertEquals(EventType.UNKNOWN, SoapSync.typeFromKey("cityday", "false"));
    }

    @Test
    public void extractDayIdsFindsEveryEventKey() {
        // Ids come from the "t_<id>" object keys, in the order of the reply: t_12 and t_3405 give
        // [12, 3405]. A reply with no such key gives an empty list.
        String data = "[{\"t_12\": {\"id\": \"12\", \"short_description\": \"x\"}, \"t_3405\": {\"id\": \"3405\"}}]";
        assertEquals(Arrays.asList(12, 3405), SoapSync.extractDayIds(data));
        assertEquals(Collections.emptyList(), SoapSync.extractDayIds("[[]]"));
    }

    @Test
    public void parseSoapResultTakesTheReturnText() {
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><ns1:getSettingsResponse xmlns:ns1=\"urn:x\"><return>{&quot;a&quot;: &quot;b &amp; c&quot;}</return>"
                + "</ns1:getSettingsResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        // XML entities in the return text are decoded (&quot; and &amp;). An empty return element,
        // an unclosed one, a non-XML error page and an empty reply each give "".
        assertEquals("{\"a\": \"b & c\"}", parse(reply));
        assertEquals("", parse("<Envelope><Body><r><return/></r></Body></Envelope>"));
        assertEquals("", parse("<Envelope><Body><r><return>x"));
        assertEquals("", parse("Bad Gateway"));
        assertEquals("", parse(""));
    }

    private static String parse(String reply) {
        return SoapSync.parseSoapResult(new BufferedReader(new StringReader(reply)));
    }
}
