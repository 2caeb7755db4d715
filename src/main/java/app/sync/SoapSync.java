/*
 * Exchanges calendar data with a SOAP endpoint. Each operation builds a SOAP envelope by hand and
 * sends it through postSoapWithCookie, and parseSoapResult pulls one text payload out of the
 * reply, which callers mostly parse as JSON with org.json. The shared state is the set of
 * BillingManager static fields: the events list is read to build uploads and is updated in place
 * or through upsertEvent from downloads, while credentials, settings and the isDirty flag are read
 * and written directly. Transport failures come back as an empty string rather than an exception.
 * syncAll fixes the order of a full exchange.
 */
package app.sync;

import android.os.StrictMode;
import android.util.Log;
import android.util.Pair;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.ui.util.ViewUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 SOAP-синхронизация событий, закладок и настроек с сервером.
 */
public class SoapSync {

    /**
     * Section keys read from the object of a type "all" reply in loadPagesForPeriod, processed in
     * this order. Every key except "moon" holds an object of "t_<id>" entries, and "moon" holds an
     * array of lunar-day records. A key missing from the reply is logged and skipped; the other
     * sections are still processed.
     */
    public static final String[] periodTypes = {"holiday", "event", "name", "birthdate", "folk_calendar", "moon"};

    // Адрес сервера (например "http://127.0.0.1:8080"); пустой - запросы идут на адреса из кода
    public static String serverAddress = "";

    // Заменяет схему и хост (и порт) адреса на serverAddress, путь и запрос сохраняются
    public static String toServerUrl(String url) {
        if (serverAddress.isEmpty()) return url;
        int hostStart = url.indexOf("://");
        // Without "://" the search starts at index 0, so a URL that begins with '/' is kept whole
        // as a path. If the URL contains no '/' at all, nothing from it is kept and only
        // serverAddress is returned.
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        // The regex strips any run of trailing slashes from serverAddress, so joining it with a
        // path that starts with '/' never produces a double slash.
        return serverAddress.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * Builds the Cookie header value that carries the account. The login and the password hash
     * must both be longer than one character; otherwise the value is "" and postSoapWithCookie
     * sends no Cookie header. syncAll only checks for non-empty values, so a one-character login
     * still syncs, but without a cookie.
     */
    public static String sessionCookie() {
        if (BillingManager.userLogin.length() > 1 && BillingManager.passwordHash.length() > 1) {
            return String.format("login_remember=%s;password_hash=%s", BillingManager.userLogin, BillingManager.passwordHash);
        }
        return "";
    }

    /**
     * Sends one POST and returns the payload found by parseSoapResult. A bad URL, a connection
     * error, an HTTP error status (getInputStream throws for those) or unparsable XML all end with
     * an empty string. Callers therefore test the result's length rather than catching exceptions
     * from this call.
     */
    public static String postSoapWithCookie(String inSoapApiUrl, String inSoapMessage, String inCookie) {
        // Gives the calling thread a StrictMode policy that permits everything, so the blocking
        // network I/O below is not rejected by a stricter policy set on that thread. The new
        // policy stays on the thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Stays "" when the request or the parse fails, which is the only failure signal callers
        // receive.
        String resultString = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(toServerUrl(inSoapApiUrl));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // An empty cookie means an anonymous request: postSoap always passes "", and
            // sessionCookie returns "" when there are no usable credentials.
            if (inCookie.length() > 0) {
                urlConnection.setRequestProperty("Cookie", inCookie);
            }
            // The body is encoded as UTF-8 just below, so the bytes match the charset declared
            // here.
            urlConnection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(inSoapMessage.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            // An InputStreamReader with no charset uses the platform default, which is UTF-8 on
            // Android, the same encoding used for the request body.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            resultString = SoapSync.parseSoapResult(in);
            in.close();
        } catch (Exception e) {
            Log.e("APPLOG", "EXCEPTION_EXECQUERY: "+e.toString());
        }
        // Runs after both the success path and the catch, so the connection is released in either
        // case.
        if (urlConnection != null) {urlConnection.disconnect();}
        return resultString;
    }

    /**
     * Anonymous form of postSoapWithCookie. In this class only the period queries in
     * loadPagesForPeriod and loadEventsForDate use it; every account-bound call passes
     * sessionCookie() instead.
     */
    public static String postSoap(String inSoapApiUrl, String inSoapMessage) {
        return SoapSync.postSoapWithCookie(inSoapApiUrl, inSoapMessage, "");
    }

    // Ключ типа по порядковому номеру CalendarEvent.EventType
    public static String typeToKey(CalendarEvent.EventType inType) {
        // Maps by the ordinal position of the enum constant, not by its name, so reordering the
        // EventType constants changes the key. Ordinals 0, 3, 4, 5 and 6 get their own keys, and
        // every other ordinal, including 1 and 2, keeps the initial "holiday".
        String key = "holiday";
        switch (inType.ordinal()) {
            case 0:
                key = "my";
                break;
            case 3:
                key = "name";
                break;
            case 4:
                key = "event";
                break;
            case 5:
                key = "birthdate";
                break;
            case 6:
                key = "folk_calendar";
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Both dates go through ViewUtils.toIsoDate and are sent as a two-element JSON array inside
     * periodData. inType is inserted as given; in this class it is "all", "my" or a key from
     * CalendarEvent.getTypeKey.
     */
    public static String buildPeriodRequest(String inStartDate, String inEndDate, String inType) {
        return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:getEventsForPeriodByType soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <periodData xsi:type=\"xsd:string\">[\""+ViewUtils.toIsoDate(inStartDate)+"\",\""+ViewUtils.toIsoDate(inEndDate)+"\"]</periodData>\n         <type xsi:type=\"xsd:string\">"+inType+"</type>\n      </soap:getEventsForPeriodByType>\n   </soapenv:Body>\n</soapenv:Envelope>";
    }

    /**
     * Finds the payload by position: the root element, its first child, that node's first child,
     * that node's first child, then the value of the first node below it. This only reaches the
     * payload when no whitespace or other node comes before each of those first children, as in
     * Envelope, Body, response, return, text. Any exception along the chain, such as a null node,
     * is swallowed, and the initial empty string is returned.
     */
    public static String parseSoapResult(BufferedReader inReader) {
        String retString = "";
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = null;
            InputSource is = new InputSource();
            is.setCharacterStream(inReader);
            doc = dBuilder.parse(is);
            // normalize merges adjacent text nodes, so a payload the parser delivered in pieces is
            // read whole by item(0) below instead of being cut at the first piece.
            doc.getDocumentElement().normalize();
            Element rootElement = doc.getDocumentElement();
            Node bodyNode = rootElement.getFirstChild();
            Node responseNode = bodyNode.getFirstChild();
            Node returnNode = responseNode.getFirstChild();
            NodeList nl = returnNode.getChildNodes();
            retString = nl.item(0).getNodeValue();
        } catch(Exception e) {
        }
        return retString;
    }

    /**
     * Collects every integer that follows "t_" and ends at the next double quote, anywhere in the
     * string. For {"t_15":{...},"t_203":{...}} it returns [15, 203] in order of appearance. It
     * does not know which section a key belongs to and keeps duplicates, so callers look each id
     * up in one section and ignore the "No value" failures. A match such as "t_x", whose text up
     * to the quote is not an integer, is skipped.
     */
    public static ArrayList<Integer> extractDayIds(String inRawData) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // Starts at 1 and stops before length - 2, so a "t_" at index 0 or among the last two
        // characters is never examined, and charAt(i + 1) always stays in range.
        for (int i = 1; i < inRawData.length() - 2; i++) {
            if (inRawData.charAt(i) == 't' && inRawData.charAt(i + 1) == '_') {
                int j = 2;
                // If no closing quote follows, the scan runs to the end of the string and the
                // whole remainder is tried as the number, which usually fails and is skipped.
                while (i + j < inRawData.length()
                        && inRawData.charAt(i + j) != '"') {
                    j++;
                }
                try {
                    int num = Integer.parseInt(inRawData.substring(i + 2, i
                            + j));
                    ids.add(num);
                } catch (Exception e) {
                }
            }
        }
        return ids;
    }

    /**
     * Any key not listed, such as "moon" or "all", gives UNKNOWN, and callers use UNKNOWN as the
     * sign to drop the item. For "holiday", only an inIsNoHoliday of exactly "true" turns the item
     * into SAME_DAY_RANDOM; any other value, including "", keeps HOLIDAY.
     */
    public static CalendarEvent.EventType typeFromKey(String inKey, String inIsNoHoliday) {
        CalendarEvent.EventType type = CalendarEvent.EventType.UNKNOWN;
        switch (inKey) {
            case "folk_calendar":
                type = CalendarEvent.EventType.NATIONAL_CALENDAR;
                break;
            case "name":
                type = CalendarEvent.EventType.NAME_DAY;
                break;
            case "event":
                type = CalendarEvent.EventType.SAME_DAY_EVENT;
                break;
            case "birthdate":
                type = CalendarEvent.EventType.PERSON;
                break;
            case "my":
                type = CalendarEvent.EventType.PERSONAL_CALENDAR;
                break;
            case "holiday": {
                type = CalendarEvent.EventType.HOLIDAY;
                if (inIsNoHoliday.equals("true")) {
                    type = CalendarEvent.EventType.SAME_DAY_RANDOM;
                }
            } break;
            default:
                break;
        }
        return type;
    }

    // Удаление с сервера закладок, помеченных к удалению
    public static void removeStaleBookmarks() {
        // Deletes server copies of the ids queued in BillingManager.lateDeleteIds. The type of
        // each id comes from the first local event whose userEventId matches it. An id with no
        // such local event keeps UNKNOWN and is deleted without the name-day check.
        ArrayList<Integer> failedIds = new ArrayList<Integer>();
        for (int matchId : BillingManager.lateDeleteIds) {
            CalendarEvent.EventType matchEventType = CalendarEvent.EventType.UNKNOWN;
            for (CalendarEvent checkEvent: BillingManager.events) {
                if (checkEvent.userEventId == matchId) {
                    matchEventType = checkEvent.type;
                    break;
                }
            }
            // Для именин не удаляем, если какая-либо дата с этим id ещё в закладках
            if (matchEventType == CalendarEvent.EventType.NAME_DAY) {
                boolean found = false;
                for (CalendarEvent checkEvent : BillingManager.events) {
                    if (checkEvent.userEventId == matchId && checkEvent.isBookmarked) {
                        found = true;
                        break;
                    }
                }
                if (found) {continue;}
            }
            // Не удалённые (нет сети, ошибка сервера) остаются до следующей попытки
            if (!SoapSync.deletePersonalEvent(matchId)) failedIds.add(matchId);
        }
        // retainAll keeps only the ids whose delete call returned false. Ids that were deleted
        // leave the queue, and so do name-day ids skipped above because a date is still
        // bookmarked; those are not retried on a later run.
        BillingManager.lateDeleteIds.retainAll(failedIds);
        Log.i("APPLOG", "SOAP: bookmarks dates deleted");
    }

    // Удаление личной даты
    public static boolean deletePersonalEvent(int inId) {
        // Stays false unless the reply contains "true" or the call returns early below.
        boolean success = false;
        String soapMessage = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:deletePersonalEvent soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <event xsi:type=\"xsd:string\">%s</event>\n      </soap:deletePersonalEvent>\n   </soapenv:Body>\n</soapenv:Envelope>";
        String resultString = "";
        try {
            // Текст удаляемой даты
            String exTitle = "";
            for (CalendarEvent checkEvent : BillingManager.events) {
                if (checkEvent.id == inId) {
                    exTitle = checkEvent.title;
                    break;
                }
            }

            // Отправка запроса удаления
            String requestString = String.format(soapMessage, inId);
            resultString = postSoapWithCookie("https://www.events.example/soapv2/#deletePersonalEvent", requestString, sessionCookie());
            // Tested before "true", so a reply saying the event is gone counts as deleted and
            // returns at once, skipping the log lines below.
            if (resultString.contains("event does not exist")) {
                return true;
            }
            if (resultString.contains("true")) {
                success = true;
            }

            // Сообщение удаления в лог помещаем, если заголовок события длиннее двух символов
            if (exTitle.length() > 2) {
                if (success) {
                    Log.i("APPLOG", "SOAP: deleted personal (bookmark) date. Title: "+exTitle+" | Result string: "+resultString);
                } else {
                    Log.i("APPLOG", "SOAP: did not delete personal (bookmark) date. Title:"+exTitle+" | Result string: "+resultString);
                }
            }

        } catch (Exception e) {
            Log.e("APPLOG", "DELETE_PERSONALDATE_EXCEPTION: "+e.toString());
        }
        return success;
    }

    // addPersonalEvent
    public static int addPersonalEvent(CalendarEvent inEvent) {
        // -1 means no id was obtained, and syncAll then keeps the event's current id.
        int resultIdInt = -1;
        int day = Integer.valueOf(inEvent.date.substring(0, 2));
        int month = Integer.valueOf(inEvent.date.substring(2, 4));
        String title = inEvent.title;
        String comment = inEvent.description;
        // JSONObject.quote wraps the text in double quotes and escapes it, so title and comment go
        // into the %s slots of the JSON template without added quotes. The CDATA section around
        // the JSON keeps characters such as < and & from being read as XML markup.
        title = JSONObject.quote(title);
        comment = JSONObject.quote(comment);
        String requestString = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:addPersonalEvent soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <event xsi:type=\"xsd:string\"><![CDATA["+String.format("{\"day\": %s, \"month\": %s, \"title\": %s, \"comment\": %s}", day, month, title, comment)+"]]></event>\n      </soap:addPersonalEvent>\n   </soapenv:Body>\n</soapenv:Envelope>";
        try {
            String resultString = postSoapWithCookie("https://www.events.example/soapv2/#addPersonalEvent", requestString, sessionCookie());
            // An empty reply is logged and returns -1. "Event already exists" returns -1 without
            // logging. Any other reply must be a JSON object with "success" equal to "true" and a
            // numeric "id": {"success":"true","id":"42"} returns 42. Non-JSON text or a missing
            // key throws, is logged, and also leaves -1.
            if (resultString.length() > 0) {
                if (!resultString.equals("Event already exists")) {
                    JSONObject json = new JSONObject(resultString);
                    if (!json.getString("success").equals("true")) {
                        resultIdInt = -1;
                    } else {
                        resultIdInt = Integer.parseInt(json.getString("id"));
                    }
                    if (resultIdInt == -1) {
                        Log.i("APPLOG", "SOAP: personal date add process returned -1");
                    } else {
                        Log.i("APPLOG", "SOAP: added personal date");
                    }
                }
            } else {
                Log.i("APPLOG", "SOAP: personal date add return line size equals 0.");
            }
        } catch (Exception e) {
            Log.e("APPLOG", "ADD_PERSONALDATE_EXCEPTION: "+e.toString());
        }
        return resultIdInt;
    }

    // Загрузка закладок
    public static void loadBookmarks() {
        String requestString = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:getSelectedEvents soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <month xsi:type=\"xsd:int\"></month>\n      </soap:getSelectedEvents>\n   </soapenv:Body>\n</soapenv:Envelope>";
        try {
            String resultString = postSoapWithCookie("https://www.events.example/soapv2/#getSelectedEvents", requestString, sessionCookie());
            // An empty reply means the request failed, so local bookmarks stay untouched.
            if (resultString.length() == 0) {return;}
            JSONArray json = new JSONArray(resultString);
            // Обходим каждое событие из закладок
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                // id and user_event_id are read as strings and then parsed. A non-numeric value
                // throws and abandons the rest of the list through the outer catch.
                int     id             = Integer.parseInt(obj.getString("id"));
                String  typeOfEvent    = obj.getString("type_of_event");
                int     userEventId    = Integer.parseInt(obj.getString("user_event_id"));
                // Обходим каждое событие из полученных данных
                for (CalendarEvent eItem: BillingManager.events) {
                    // Если id не совпадает то переходим к следующему
                    if (id == eItem.id) {
                        // Если тип не совпадает, переходим к следующему
                        if (typeOfEvent.equals(CalendarEvent.getTypeKey(eItem.type))) {
                            boolean correctNameDay = true;
                            // Для именин дополнительно ищем дату события в массиве дат закладки
                            if (typeOfEvent.equals("name")) {
                                correctNameDay = false;
                                // The date field lists day-month pairs. Quotes and brackets are
                                // stripped and the rest is split on commas, so ["05-03","12-07"]
                                // yields 05-03 and 12-07. These become "0503" and "1207", which
                                // are compared with the first four characters of the local date.
                                // Each item must be at least five characters long, or substring
                                // throws.
                                String tmpStr     = obj.getString("date");
                                tmpStr = tmpStr.replace("\"", "");
                                tmpStr = tmpStr.replace("[", "");
                                tmpStr = tmpStr.replace("]", "");
                                String[] datesArr = tmpStr.split(",");
                                for (String tmpItemStr : datesArr) {
                                    String subStr = tmpItemStr.substring(0, 2)+tmpItemStr.substring(3, 5);
                                    String eiSubStr = eItem.date.substring(0, 4);
                                    if (eiSubStr.equals(subStr.substring(0, 4))) {
                                        correctNameDay = true;
                                        break;
                                    }
                                }
                            }
                            if (correctNameDay) {
                                boolean isDirtyDate = false;
                                if (!eItem.isBookmarked) {
                                    eItem.isBookmarked = true;
                                    isDirtyDate = true;
                                }
                                if (eItem.userEventId != userEventId) {
                                    eItem.userEventId = userEventId;
                                    isDirtyDate = true;
                                }
                                // Combined with OR, so this loop only ever raises isDirty and
                                // never clears a flag set by earlier code.
                                BillingManager.isDirty = BillingManager.isDirty || isDirtyDate;
                            }
                            // For other types the scan stops at the first matching local event.
                            // Name days go on scanning, because several local events can share the
                            // id, one per date, and each listed date must be marked.
                            if (!typeOfEvent.equals("name")) break;
                        }
                    }
                }
            }
            Log.i("APPLOG", "SOAP: bookmarks loaded");
        } catch (Exception e) {
            Log.e("APPLOG", "LOAD_BOOKMARKS_ERROR:"+e.toString());
        }
    }

    // Загрузка данных
    public static boolean loadPagesForPeriod(String inStartDate, String inEndDate, String inDatePageCircledDate, boolean inReplaceAllData) {
        // Проверяем есть ли уже на запрашиваемую дату данные
        if (inStartDate.equals(inEndDate) && inReplaceAllData) {
            // With inReplaceAllData set and a one-day range, the method returns false without a
            // request as soon as a stored event on that date has a type other than
            // PERSONAL_CALENDAR. Such an event means the day's public data is already loaded;
            // personal dates alone do not count.
            for (CalendarEvent eItem: BillingManager.events) {
                if (eItem.date.equals(inStartDate)) {
                    if (eItem.type != CalendarEvent.EventType.PERSONAL_CALENDAR) {
                        return false;
                    }
                }
            }
        } else {
            // Если это круглая дата, то сравниваем её тоже на "есть/нет"
            if (inStartDate.equals(inDatePageCircledDate) && inReplaceAllData) {
                // The same check covers a range that starts on inDatePageCircledDate. Without
                // inReplaceAllData neither check runs, and the range is always fetched.
                for (CalendarEvent eItem : BillingManager.events) {
                    if (eItem.date.equals(inDatePageCircledDate)) {
                        if (eItem.type != CalendarEvent.EventType.PERSONAL_CALENDAR) {
                            return false;
                        }
                    }
                }
            }
        }
        // "unset" is overwritten by the request result before it is read.
        String data = "unset";
        try {
            // One type "all" request covers every section. The reply is a JSON array whose first
            // object holds one entry per key in periodTypes, and results are merged with
            // upsertEvent. From here the method returns true even when single sections or items
            // failed and were only logged. It returns false only for an empty reply or a failure
            // to parse the outer array.
            data = SoapSync.postSoap("https://www.events.example/soapv2/#getEventsForPeriodByType", SoapSync.buildPeriodRequest(inStartDate, inEndDate, "all"));
            if (data.length() == 0) {return false;}
            JSONArray jsonArray2 = new JSONArray(data);
            JSONObject mainJsonObject = jsonArray2.getJSONObject(0);
            for (String periodName : SoapSync.periodTypes) {
                String pageRawData;
                try {
                    // On Android, getString coerces a nested JSON value to its text, so the
                    // section is parsed again below whether it arrives as a string or as an
                    // object.
                    pageRawData = mainJsonObject.getString(periodName);
                } catch (Exception eForList) {
                    Log.e("APPLOG", "PAGES_DATA_EXC: "+eForList.toString());
                    Log.e("APPLOG", "PERIOD_NAME: "+periodName);
                    continue;
                }
                if (!periodName.equals("moon")) {
                    try {
                        JSONObject json = new JSONObject(pageRawData);
                        // Ids are taken from the whole reply, not only from this section, so ids
                        // of other sections are also tried here. Their lookups throw "No value for
                        // t_<id>", which the catch at the end of the loop suppresses.
                        ArrayList<Integer> globalIds = SoapSync.extractDayIds(data);
                        for (int eventId: globalIds) {
                            try {
                                JSONObject object = json.getJSONObject("t_"+eventId);
                                String     sub_id = object.getString("id");
                                String     title  = object.getString("name");
                                String     text   = object.getString("description");
                                String     date   = object.getString("date");
                                String     link   = object.getString("link");

                                // Дата может начинаться с минуса для указания годов до нашей эры
                                boolean beforeChristFlag = false;
                                // "-0044-MM-DD" loses the minus, leaving "0044-MM-DD", and sets
                                // beforeChristFlag. A date starting "-0000" only loses the minus,
                                // because year zero is not marked.
                                if (date.charAt(0) == '-') {
                                    date = date.substring(1);
                                    if (!date.substring(0, 4).equals("0000")) {
                                        beforeChristFlag = true;
                                    }
                                }

                                String     image  = object.getString("image_url");
                                // The flag arrives as a string and only an exact "true" sets it.
                                boolean is_floating = object.getString("is_floating").equals("true");
                                String  isNoHoliday = "";
                                try {
                                    // is_no_holiday is read only for the holiday section, and
                                    // death_date only for birthdate. If the key is missing, the
                                    // error is logged and the value stays "".
                                    if (periodName.equals("holiday")) {isNoHoliday = object.getString("is_no_holiday");}
                                } catch (Exception e) {
                                    Log.e("APPLOG", "EXCEPTION_TEXT_IMAGE: "+ e.toString());
                                }
                                String  deathDateStr = "";
                                try {
                                    if (periodName.equals("birthdate")) {deathDateStr = object.getString("death_date");}
                                } catch (Exception e) {
                                    Log.e("APPLOG", "EXCEPTION_DEATH_DATE: "+e.toString());
                                }
                                // Here an is_no_holiday of "true" turns the item into
                                // SAME_DAY_RANDOM and keeps it; loadEventsForDate drops such items
                                // instead.
                                CalendarEvent.EventType type = SoapSync.typeFromKey(periodName, isNoHoliday);

                                // Stored dates are the output of ViewUtils.normalizeDateString,
                                // and the cache checks at the top of this method compare
                                // inStartDate against those stored values.
                                CalendarEvent newItem = new CalendarEvent(title, ViewUtils.normalizeDateString(date), is_floating, image, text, type);
                                newItem.id = Integer.parseInt(sub_id);
                                newItem.pageUrl = link;

                                // Если указана дата смерти, добавляем её
                                if (deathDateStr.length() > 0)
                                    newItem.deathDate = ViewUtils.normalizeDateString(deathDateStr);

                                // Отмечаем год до нашей эры, если он указан
                                if (beforeChristFlag)
                                    newItem.beforeChrist = true;

                                // Если это день рождения
                                if (type == CalendarEvent.EventType.PERSON) {
                                    // short_description is optional. When it is missing or empty,
                                    // shortText keeps whatever the constructor set.
                                    String text2 = "";
                                    try {text2 = object.getString("short_description");} catch (Exception e) {Log.e("APPLOG", "EXCEPTION_SHORT_TEXT: "+e.toString());}
                                    if (text2.length() > 0)
                                        newItem.shortText = text2;
                                }
                                // Если это именины, то подклеиваем к тексту блок со всеми датами имени в году
                                else {
                                    if (type == CalendarEvent.EventType.NAME_DAY) {
                                        String name = BillingManager.CelebrationDates.formatDates(newItem.title);
                                        if (name.length() > 0) {
                                            // Assumes the description ends with a four-character
                                            // closing tag such as "</p>". Those four characters
                                            // are cut, the all-dates block is appended and "</p>"
                                            // is put back, so "<p>Text</p>" becomes
                                            // "<p>Text<br><br><span ...>...</span>dates</p>". A
                                            // description shorter than four characters throws, and
                                            // the item is dropped by the catch below.
                                            newItem.description = newItem.description.substring(0, newItem.description.length() - 4) + "<br><br>" + "<span style=\"color: #888888\"><strong>Все даты именин в году: </strong></span>" + name + "</p>";
                                        }
                                    }
                                }
                                // UNKNOWN items are built but never stored.
                                if (type != CalendarEvent.EventType.UNKNOWN) {
                                    BillingManager.upsertEvent(newItem);
                                }
                            }
                            catch (Exception eForAllObjects) {
                                // org.json reports a missing key as "No value for ...". That is
                                // the expected result for ids of other sections, so only other
                                // errors are logged. A real item that lacks a required field is
                                // skipped silently in the same way.
                                if (!eForAllObjects.toString().contains("No value")) {
                                    Log.e("APPLOG", "EXCEPTION_INDEX: "+eForAllObjects.toString());
                                    Log.e("APPLOG", "PERIOD_NAME: "+periodName);
                                }
                            }
                        }
                    } catch (Exception eForRawData) {
                        Log.e("APPLOG", "EXCEPTION_FOR_CIRCLE: "+eForRawData.toString());
                        Log.e("APPLOG", "PERIOD_NAME: "+periodName);
                    }
                } else {
                    // Если это фазы луны
                    try {
                        // Each moon record gives a date, number_day (the lunar day that begins),
                        // link and change_day_time. A record can add two events on the same date:
                        // the day that ends, number_day - 1 with 1 wrapping to 30, and the day
                        // that begins. For number_day "1", previousDayNumber is 30, so
                        // descriptions are looked up for "30" and then "1".
                        JSONArray moonJsonArray = new JSONArray(pageRawData);
                        for (int k = 0; k < moonJsonArray.length(); k++) {
                            JSONObject object   = moonJsonArray.getJSONObject(k);
                            String     moonUnitDate    = object.getString("date");
                            String     moonUnitNumber  = object.getString("number_day");
                            String     moonUnitLinkStr = object.getString("link");
                            // change_day_time must be an integer string. Otherwise the exception
                            // ends the whole moon section, including the records after this one.
                            int        moonUnitChangeTime = Integer.parseInt(object.getString("change_day_time"));

                            int        previousDayNumber = Integer.parseInt(moonUnitNumber)-1;
                            if (previousDayNumber < 1) previousDayNumber = 30;

                            // Добавляем, только если для лунного дня есть описание
                            String moonShortDesc = BillingManager.KeyValue.findValue(String.valueOf(previousDayNumber));
                            // The beginning day is added only when the ending day has a
                            // description, and only the ending day gets pageUrl. In both events
                            // the id is the lunar day number, and moonTime is the same
                            // change_day_time.
                            if (moonShortDesc.length() != 0) {
                                CalendarEvent newItem = new CalendarEvent(previousDayNumber+"-й лунный день", ViewUtils.normalizeDateString(moonUnitDate), false, "", moonShortDesc, CalendarEvent.EventType.MOON_CALENDAR);
                                newItem.id            = previousDayNumber;
                                newItem.moonTime = moonUnitChangeTime;
                                newItem.pageUrl      = moonUnitLinkStr;
                                BillingManager.upsertEvent(newItem);
                                moonShortDesc = BillingManager.KeyValue.findValue(moonUnitNumber);
                                if (moonShortDesc.length() != 0) {
                                    newItem = new CalendarEvent(moonUnitNumber + "-й лунный день", ViewUtils.normalizeDateString(moonUnitDate), false, "", moonShortDesc, CalendarEvent.EventType.MOON_CALENDAR);
                                    newItem.id = Integer.parseInt(moonUnitNumber);
                                    newItem.moonTime = moonUnitChangeTime;
                                    BillingManager.upsertEvent(newItem);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("APPLOG", "MOON_DATA_EXC: "+e.toString());
                        Log.e("APPLOG", "PERIOD_NAME: "+periodName);
                    }
                }
            }

            Log.i("APPLOG", "SOAP: all pages data loaded");
        } catch (Exception e) {
            Log.e("APPLOG", "EXCEPTION_PARSING: "+e.toString());
            return false;
        }
        return true;
    }

    /**
     * Fetches one section for about a week starting at or after inDate (ddMMyyyy). It returns new
     * CalendarEvent objects without storing them; only isBookmarked is copied from matching stored
     * events at the end. On any failure the list built so far, possibly empty, is returned.
     */
    public static ArrayList<CalendarEvent> loadEventsForDate(CalendarEvent.EventType inEventType, String inDate) {
        String typeString = CalendarEvent.getTypeKey(inEventType);
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        Calendar cal = Calendar.getInstance();
        // The fields come from the ddMMyyyy string, with the month made zero-based for Calendar.
        // The current time of day stays set, and the ddMMyyyy format drops it.
        cal.set(Calendar.DATE, Integer.parseInt(inDate.substring(0, 2)));
        cal.set(Calendar.MONTH, Integer.parseInt(inDate.substring(2, 4))-1);
        cal.set(Calendar.YEAR, Integer.parseInt(inDate.substring(4, 8)));
        String startDateStr;
        String endDateStr;
        // Today gives the range today to today+7. Any other date gives inDate+1 to inDate+7: the
        // +1 sets the start, -1 returns to inDate, and +7 sets the end. For day 28 of a 30-day
        // month the start is day 29 and the end is day 5 of the next month, because Calendar
        // carries over months and years.
        if (inDate.equals(ViewUtils.getTodayDate())) { // Если это текущий день, то запрашиваем его и ещё 7 дней после
            startDateStr = inDate;
            cal.add(Calendar.DATE, 7);
            endDateStr = new SimpleDateFormat("ddMMyyyy").format(cal.getTime());
        } else { // Иначе начинаем со следующего дня
            // This step is undone just below, so the end date is counted from inDate itself.
            cal.add(Calendar.DATE, +1);
            startDateStr = new SimpleDateFormat("ddMMyyyy").format(cal.getTime());
            cal.add(Calendar.DATE, -1);
            cal.add(Calendar.DATE, +7);
            endDateStr = new SimpleDateFormat("ddMMyyyy").format(cal.getTime());
        }

        String data = "unset";
        try {
            data = SoapSync.postSoap("https://www.events.example/soapv2/#getEventsForPeriodByType", SoapSync.buildPeriodRequest(startDateStr, endDateStr, typeString));
            // An empty reply means the request failed, and the empty list is returned.
            if (data.length() == 0) return events;

            // Если это фаза луны, то отдельным способом
            if (typeString.equals("moon")) {
                try {
                    // For "moon" the first element of the reply is itself the array of lunar
                    // records, unlike the "all" reply in loadPagesForPeriod, where moon is a key
                    // of an object. The two-event rule per record is the same as there.
                    JSONArray jsonArray2 = new JSONArray(data);
                    JSONArray moonJsonArray = jsonArray2.getJSONArray(0);
                    for (int k = 0; k < moonJsonArray.length(); k++) {
                        JSONObject object = moonJsonArray.getJSONObject(k);
                        String moonUnitDate = object.getString("date");
                        String moonUnitNumber = object.getString("number_day");
                        String moonUnitLinkStr = object.getString("link");
                        int moonUnitChangeTime = Integer.parseInt(object.getString("change_day_time"));

                        int previousDayNumber = Integer.parseInt(moonUnitNumber) - 1;
                        if (previousDayNumber < 1) previousDayNumber = 30;

                        // Добавляем, только если для лунного дня есть описание
                        String moonShortDesc = BillingManager.KeyValue.findValue(String.valueOf(previousDayNumber));
                        if (moonShortDesc.length() != 0) {
                            CalendarEvent newItem = new CalendarEvent(previousDayNumber + "-й лунный день", ViewUtils.normalizeDateString(moonUnitDate), false, "", moonShortDesc, CalendarEvent.EventType.MOON_CALENDAR);
                            newItem.id = previousDayNumber;
                            newItem.moonTime = moonUnitChangeTime;
                            newItem.pageUrl = moonUnitLinkStr;
                            events.add(newItem);
                            moonShortDesc = BillingManager.KeyValue.findValue(moonUnitNumber);
                            if (moonShortDesc.length() != 0) {
                                newItem = new CalendarEvent(moonUnitNumber + "-й лунный день", ViewUtils.normalizeDateString(moonUnitDate), false, "", moonShortDesc, CalendarEvent.EventType.MOON_CALENDAR);
                                newItem.id = Integer.parseInt(moonUnitNumber);
                                newItem.moonTime = moonUnitChangeTime;
                                events.add(newItem);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("APPLOG", "MENU_PAGE_MOON_DATA_EXC: " + e.toString());
                    Log.e("APPLOG", "DATA:" + data);
                }
            } else {
                // Если это не фаза луны
                try {
                    JSONArray jsonArray2 = new JSONArray(data);
                    // The first element is an object keyed by "t_<id>". As in loadPagesForPeriod,
                    // ids come from the whole reply, and missing keys are suppressed as "No value"
                    // errors.
                    JSONObject json = jsonArray2.getJSONObject(0);
                    ArrayList<Integer> globalIds = SoapSync.extractDayIds(data);
                    for (int eventId: globalIds) {
                        try {
                            JSONObject object = json.getJSONObject("t_" + eventId);
                            String sub_id       = object.getString("id");
                            String title        = object.getString("name");
                            String desc         = object.getString("description");
                            String iniDate      = object.getString("date");
                            String imageUrl     = object.getString("image_url");
                            boolean is_floating = object.getString("is_floating").equals("true");
                            String link         = object.getString("link");
                            String isNoHoliday = "";
                            try {
                                if (typeString.equals("holiday"))
                                    isNoHoliday = object.getString("is_no_holiday");
                            } catch (Exception e) {
                                Log.e("APPLOG", "EXCEPTION_PAGE_MENU_TEXT_IMAGE: " + e.toString());
                            }
                            // Пропускаем дни, помеченные как не являющиеся праздником
                            if (isNoHoliday.equals("true")) {continue;}
                            // Items marked "true" were skipped above, so here typeFromKey never
                            // yields SAME_DAY_RANDOM.
                            CalendarEvent.EventType type = SoapSync.typeFromKey(typeString, isNoHoliday);

                            // Для народного календаря год в дате заменяем на 0000
                            if (type == CalendarEvent.EventType.NATIONAL_CALENDAR) {
                                // A date of the form YYYY-MM-DD keeps the part after index 5 and
                                // gets "0000-" in front. A date that already contains "0000-" is
                                // left as it is.
                                if (!iniDate.contains("0000-"))
                                    iniDate = "0000-" + iniDate.substring(5);
                            }

                            CalendarEvent newItem = new CalendarEvent(title, ViewUtils.normalizeDateString(iniDate), is_floating, imageUrl, desc, type);
                            newItem.id = Integer.parseInt(sub_id);
                            newItem.pageUrl = link;
                            if (type == CalendarEvent.EventType.PERSON) {
                                String text = "";
                                String deathDate = "";
                                // Both keys share one try, so a missing short_description also
                                // leaves deathDate empty, even when death_date is present.
                                try {
                                    text = object.getString("short_description");
                                    deathDate = object.getString("death_date");
                                } catch (Exception e) {
                                    Log.e("APPLOG", "EXCEPTION_PAGE_MENU_SHORT_TEXT: " + e.toString());
                                }
                                if (text.length() > 0) newItem.shortText = text;
                                if (deathDate.length() > 0)
                                    newItem.deathDate = ViewUtils.normalizeDateString(deathDate);
                            } else if (type == CalendarEvent.EventType.NAME_DAY) {
                                String name = BillingManager.CelebrationDates.formatDates(newItem.title);
                                if (name.length() > 0) {
                                    // Here the block is appended after the full description,
                                    // without the closing-tag cut that loadPagesForPeriod makes.
                                    newItem.description = newItem.description + "<span style=\"color: #888888\"><strong>Все даты именин в году: </strong></span>" + name;
                                }
                            }
                            // UNKNOWN items are dropped, so an unrecognised type key always
                            // returns an empty list.
                            if (type != CalendarEvent.EventType.UNKNOWN) events.add(newItem);
                        } catch (Exception eForAllObjects) {
                            if (!eForAllObjects.toString().contains("No value")) {
                                Log.e("APPLOG", "EXCEPTION_PAGE_MENU_INDEX: " + eForAllObjects.toString());
                                Log.e("APPLOG", "PERIOD_NAME: " + typeString);
                            }
                        }
                    }
                } catch (Exception eForRawData) {
                    Log.e("APPLOG", "EXCEPTION_PAGE_MENU_FOR_CIRCLE: " + eForRawData.toString());
                    Log.e("APPLOG", "PERIOD_NAME: " + typeString);
                }
            }
        } catch (Exception e) {
            Log.e("APPLOG", "EXCEPTION_PAGE_MENU_PARSING: "+e.toString());
            Log.e("APPLOG", "DATA:"+data);
        }

        // Отметка событий как закладочных
        for (CalendarEvent ifoundEvent: events) {
            // Copies the flag from the first stored event with the same id and type. For name
            // days, several stored events share an id, so the first four characters of the two
            // dates must also match. A non-matching entry does not stop the search, and an event
            // with no match keeps its constructed flag.
            for (CalendarEvent eventFromDB: BillingManager.events) {
                if (ifoundEvent.id == eventFromDB.id && ifoundEvent.type == eventFromDB.type) {
                    // Для именин дополнительно сверяем день и месяц
                    boolean wrongNameEvent = false;
                    if (ifoundEvent.type == CalendarEvent.EventType.NAME_DAY) {
                        String eQueryYear = ifoundEvent.date.substring(0, 4);
                        String eDBYear = eventFromDB.date.substring(0, 4);
                        if (!eQueryYear.equals(eDBYear)) {
                            wrongNameEvent = true;
                        }
                    }
                    if (!wrongNameEvent) {
                        ifoundEvent.isBookmarked = eventFromDB.isBookmarked;
                        break;
                    }
                }
            }
        }

        Log.i("APPLOG", "SOAP: loaded dates for main page");
        return events;
    }

    /**
     * Downloads the user's personal dates for the whole current year, "0101yyyy" to "3112yyyy",
     * and merges them into BillingManager.events. A reply starting with "[[]" is treated as no
     * data. Every item gets its type from the key "my".
     */
    public static void loadPersonalDates() {
        String currentYear = ViewUtils.getTodayYear();
        String startDate = "0101"+currentYear;
        String endDate   = "3112"+currentYear;
        try {
            String resultString = SoapSync.postSoapWithCookie("https://www.events.example/soapv2/#getEventsForPeriodByType", SoapSync.buildPeriodRequest(startDate, endDate, "my"), sessionCookie());
            if ((resultString.length() == 0) || resultString.startsWith("[[]")) return;
            JSONArray jsonArray3 = new JSONArray(resultString);
            JSONObject json = jsonArray3.getJSONObject(0);
            try {
                ArrayList<Integer> globalIds = SoapSync.extractDayIds(resultString);
                for (int eventId: globalIds) {
                    try {
                        JSONObject object = json.getJSONObject("t_"+eventId);
                        String sub_id       = object.getString("id");
                        String title        = object.getString("name");
                        String desc         = object.getString("description");
                        String dateStr      = object.getString("date");
                        String imageUrl     = object.getString("image_url");
                        boolean is_floating = object.getString("is_floating").equals("true");
                        String  link        = object.getString("link");
                        CalendarEvent.EventType type = SoapSync.typeFromKey("my", "");
                        CalendarEvent newItem = new CalendarEvent(title, ViewUtils.normalizeDateString(dateStr), is_floating, imageUrl, desc, type);
                        newItem.id      = Integer.parseInt(sub_id);
                        newItem.pageUrl = link;
                        // Если у личной даты формат данных как у дня рождения
                        if (type == CalendarEvent.EventType.PERSON) {
                            String text2 = "";
                            String deathDate = "";
                            try {
                                text2 = object.getString("short_description");
                                deathDate = object.getString("death_date");
                            } catch (Exception e) {
                                Log.e("APPLOG", "LOAD_PERSONAL_DATES_EXCEPTION2: "+e.toString());
                            }
                            if (text2.length() > 0) newItem.shortText = text2;
                            if (deathDate.length() > 0) newItem.deathDate = ViewUtils.normalizeDateString(deathDate);
                        }
                        if (type != CalendarEvent.EventType.UNKNOWN) {
                            // A stored PERSONAL_CALENDAR event with the same title, description
                            // and date counts as the same date. It keeps its object and only takes
                            // the server id. Anything else goes through upsertEvent.
                            boolean addToDatabase = true;
                            // Проверяем на дубли среди личных дат
                            for (CalendarEvent eItem: BillingManager.events) {
                                if (eItem.type != CalendarEvent.EventType.PERSONAL_CALENDAR) continue;
                                // Проверка заголовка
                                if (eItem.title.equals(newItem.title) || newItem.title.equals(eItem.title)) {
                                    // Проверка описания
                                    if (eItem.description.equals(newItem.description) || newItem.description.equals(eItem.description)) {
                                        // Проверка даты
                                        if (eItem.date.equals(newItem.date) || newItem.date.equals(eItem.date)) {
                                            // Если дубль нашли, то добавлять в базу уже не будем и просто освежим в базе id дублирующегося
                                            addToDatabase = false;
                                            eItem.id      = newItem.id;
                                            // The id change must be persisted, so isDirty is
                                            // raised.
                                            BillingManager.isDirty = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (addToDatabase) {
                                BillingManager.upsertEvent(newItem);
                            }
                        }
                    } catch (Exception eForAllObjects) {
                        // "No value" failures come from ids in the reply that are not keys of the
                        // first object, and are skipped without logging.
                        if (!eForAllObjects.toString().contains("No value")) {
                            Log.e("APPLOG", "LOAD_PERSONAL_DATES_EXCEPTION3: "+eForAllObjects.toString());
                        }
                    }
                }
                Log.i("APPLOG", "SOAP: personal pages data loaded");
            } catch (Exception eForData) {
                Log.e("APPLOG", "LOAD_PERSONAL_DATES_EXCEPTION4: "+eForData.toString());
            }
        } catch (Exception e) {
            Log.e("APPLOG", "LOAD_PERSONAL_DATES_EXCEPTION5: "+e.toString());
        }
    }

    // Загрузка настроек
    public static void loadSettings() {
        String requestString = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:getSettings soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>\n   </soapenv:Body>\n</soapenv:Envelope>";
        try {
            String resultString = postSoapWithCookie("https://www.events.example/soapv2/#getSettings", requestString, sessionCookie());
            // A reply of "false" means no settings, and the stored values stay. The flags arrive
            // as "1"/"0" strings, the encoding saveSettings sends. All four keys must be present,
            // or the exception fires before any field is assigned. isDirty is set on every
            // successful load, even when nothing changed.
            if ((resultString.length() == 0) || (resultString.equals("false")))  return;
            JSONObject json = new JSONObject(resultString);
            String user_id   = json.getString("user_id");
            boolean push_on_off = json.getString("push_on_off").equals("1");
            String push_time = json.getString("push_time");
            boolean push_sound_on = json.getString("push_sound_on").equals("1");
            BillingManager.userId  = user_id;
            BillingManager.notificationsOn    = push_on_off;
            BillingManager.notificationTime = push_time;
            BillingManager.notificationSound       = push_sound_on;
            BillingManager.isDirty = true;
            Log.i("APPLOG", "SOAP: settings loaded");
        } catch (Exception e) {
            Log.e("APPLOG", "LOAD_SETTINGS_ERROR:"+e.toString());
        }
    }

    // Выгрузка закладок на сервер
    public static void saveBookmarks() {
        // Builds a JSON array of the bookmarked events and sends it with setSelectedEvents; the
        // reply is not checked. A result looks like [{"id": 7, "type_of_event": "K"},{"id": 12,
        // "type_of_event": "N", "date": ["05-03", "12-07"]}], where K and N are keys from
        // CalendarEvent.getTypeKey.
        String selBookmarksStr = "[";
        boolean start = false;
        ArrayList<Pair<String, String>> uploadedList = new ArrayList<Pair<String, String>>();
        int eventsDataIndex = 0;
        // The loop stops at the first null element in BillingManager.events, so entries after it
        // are not sent.
        while (eventsDataIndex < BillingManager.events.size()) {
            if (BillingManager.events.get(eventsDataIndex) == null) break;
            CalendarEvent iEvent = BillingManager.events.get(eventsDataIndex);
            if (iEvent.isBookmarked) {
                String idString = String.valueOf(iEvent.id);
                String typeKey = CalendarEvent.getTypeKey(iEvent.type);
                // Повторную выгрузку проверяем только для событий, не являющихся именинами
                boolean uploaded = false;
                // uploadedList holds the (id, type key) pairs already written. It is consulted
                // only for types other than NAME_DAY, so a repeated non-name-day id and type is
                // sent once.
                if (iEvent.type != CalendarEvent.EventType.NAME_DAY) {
                    for (Pair<String, String> rItem: uploadedList) {
                        if (rItem.first.equals(idString) && rItem.second.equals(typeKey)) {
                            uploaded = true;
                            break;
                        }
                    }
                }
                if (!uploaded) {
                    // Adds a comma before every element except the first.
                    if (start) {selBookmarksStr = selBookmarksStr + ",";} else {start = true;}
                    if (iEvent.type == CalendarEvent.EventType.NAME_DAY) {
                        String selDatesStr = "[";
                        boolean inited = false;
                        // For a name day, all bookmarked stored events with the same id and type
                        // are collected into one date list. Each adds its first four characters as
                        // "dd-MM", so "0503..." becomes "05-03", the form loadBookmarks parses
                        // back.
                        for (CalendarEvent pick : BillingManager.events) {
                            if (pick.id == iEvent.id && pick.type == iEvent.type && pick.isBookmarked) {
                                if (inited) selDatesStr = selDatesStr + ", "; else inited = true;
                                selDatesStr = selDatesStr + "\"" + pick.date.substring(0, 2) + "-" + pick.date.substring(2, 4) + "\"";
                            }
                        }
                        // An empty list turns into "", which the check below logs instead of
                        // adding an element.
                        if (selDatesStr.equals("[")) selDatesStr = "";
                        else {selDatesStr = selDatesStr + "]";}
                        if (selDatesStr.length() < 1)
                            Log.i("APPLOG", "SOAP: there are no dates for '"+iEvent.title+"'.");
                        else {
                            selBookmarksStr = selBookmarksStr + String.format("{\"id\": %s, \"type_of_event\": \"%s\", \"date\": %s}", idString, typeKey, selDatesStr);
                            uploadedList.add(new Pair<String, String>(idString, typeKey));
                        }
                    } else {
                        selBookmarksStr = selBookmarksStr + String.format("{\"id\": %s, \"type_of_event\": \"%s\"}", idString, typeKey);
                        uploadedList.add(new Pair<String, String>(idString, typeKey));
                    }
                }
            }
            if (BillingManager.events.get(eventsDataIndex) == null) break;
            eventsDataIndex += 1;
        }
        // With nothing bookmarked, the request sends "[]".
        selBookmarksStr = selBookmarksStr + "]";
        String requestString = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:setSelectedEvents soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <event xsi:type=\"xsd:string\">"+selBookmarksStr+"</event>\n      </soap:setSelectedEvents>\n   </soapenv:Body>\n</soapenv:Envelope>";
        try {
            SoapSync.postSoapWithCookie("https://www.events.example/soapv2/#setSelectedEvents", requestString, sessionCookie());
            Log.i("APPLOG", "SOAP: bookmark dates saved");
        } catch (Exception e) {
            Log.e("APPLOG", "SAVE_BOOKMARKS_EXCEPTION: " + e.toString());
        }
    }

    // Выгрузка настроек
    public static void saveSettings() {
        // The flags are sent as "1"/"0" strings, the same encoding loadSettings reads back. The
        // reply is not checked.
        String push_on_off = BillingManager.notificationsOn   ? "1" : "0";
        String push_time   = BillingManager.notificationTime;
        String push_sound  = BillingManager.notificationSound      ? "1" : "0";
        String requestString = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:saveSettings soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <settings xsi:type=\"xsd:string\">"+String.format("{\"user_id\": \"%s\", \"push_on_off\": \"%s\", \"push_time\": \"%s\" , \"push_sound_on\": \"%s\"}", BillingManager.userId, push_on_off, push_time, push_sound)+"</settings>\n      </soap:saveSettings>\n   </soapenv:Body>\n</soapenv:Envelope>";
        try {
            SoapSync.postSoapWithCookie("https://www.events.example/soapv2/#saveSettings", requestString, sessionCookie());
            Log.i("APPLOG", "SOAP: settings saved");
        } catch (Exception e) {
            Log.e("APPLOG", "SAVE_SETTINGS_ERROR:"+e.toString());
        }
    }

    // Общая синхронизация: отправка и загрузка всех данных, если есть данные входа
    public static void syncAll() {
        Log.i("APPLOG", "SOAP: started sync...");
        // Runs only when both credentials are non-empty. Personal dates are loaded first, so
        // matching local copies take the server ids before every local personal date is offered to
        // addPersonalEvent. Bookmarks are saved before removeStaleBookmarks and loadBookmarks
        // bring back the server state. Settings are saved and then reloaded, so the values applied
        // last are the ones the server returns.
        if (!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty()) {
            SoapSync.loadPersonalDates();
            for (CalendarEvent eItem : BillingManager.events) {
                if (eItem.type == CalendarEvent.EventType.PERSONAL_CALENDAR) {
                    // Every PERSONAL_CALENDAR event is sent on each sync, including those just
                    // loaded. A result of -1 keeps the current id; anything else becomes the
                    // event's id. A date that cannot be parsed throws out of addPersonalEvent and
                    // ends syncAll here.
                    int serverId = addPersonalEvent(eItem);
                    if (serverId != -1) {
                        eItem.id = serverId;
                    }
                }
            }

            SoapSync.saveBookmarks();
            SoapSync.removeStaleBookmarks();
            SoapSync.loadBookmarks();


            SoapSync.saveSettings();
            SoapSync.loadSettings();
        }
        Log.i("APPLOG", "SOAP: sync completed");
    }
}
