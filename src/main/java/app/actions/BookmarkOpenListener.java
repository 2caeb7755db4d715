/*
 * Opens a saved bookmark in SinglePageTemplate on click, first filling in its details. When the
 * network is up, it posts a SOAP request built from the bookmark's id and type key, parses the
 * JSON reply and writes the description, image, page URL, type and any holiday, person or name-day
 * extras into the event. When offline and some fields are empty, it looks for a match by id and
 * type in the cached BillingManager.events list instead. The resulting event travels as an Intent
 * extra keyed by CalendarEvent's simple class name, and a null result shows a long toast instead.
 */
package app.actions;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import pro.medio.calend_common.Activities.FavoritesPage;
import pro.medio.calend_common.Activities.SinglePageTemplate;

public final class BookmarkOpenListener implements View.OnClickListener {

    public final CalendarEvent bookmark;

    public final FavoritesPage page;

    public BookmarkOpenListener(FavoritesPage page, CalendarEvent bookmark) {
        this.page = page;
        this.bookmark = bookmark;
    }

    @Override
    public final void onClick(View v) {
        FavoritesPage page = this.page;
        CalendarEvent bookmark = this.bookmark;

        // loadedEvent starts as the bookmark object itself, so the online branch writes straight
        // into the bookmark given to the constructor. Offline with all fields filled, the bookmark
        // is opened unchanged.
        CalendarEvent loadedEvent = bookmark;
        CalendarEvent.EventType unknownType = CalendarEvent.EventType.UNKNOWN;

        Intent intent = new Intent(page, SinglePageTemplate.class);

        // Network availability alone picks the path, so a failed request does not fall back to the
        // cache.
        if (BillingManager.isNetworkAvailable(page)) {
            try {
                // The envelope embeds the bookmark id as xsd:int and its type as the key string
                // from typeToKey.
                String result = SoapSync.postSoap("https://www.daybook.example/soapv2/#getSelectedEvents",
                        "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.daybook.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:getEventByIdAndType soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <id xsi:type=\"xsd:int\">" + bookmark.id + "</id>\n" +
                                "         <type xsi:type=\"xsd:string\">" + SoapSync.typeToKey(bookmark.type) + "</type>\n" +
                                "      </soap:getEventByIdAndType>\n" +
                                "   </soapenv:Body>\n" +
                                "</soapenv:Envelope>");

                // An empty reply leaves loadedEvent null and ends in the toast.
                if (result.length() != 0) {

                    // getString throws when description, image_url or url is missing. The outer
                    // catch turns that into a null event.
                    JSONObject lJson = new JSONObject(result);
                    String lEventLink = lJson.getString("description");
                    String lEventPicture = lJson.getString("image_url");
                    String lAltPicture = lJson.getString("url");
                    String isNoHoliday = "";
                    String isFloating = "";

                    // Only holidays carry these two flags. If they are absent both stay empty, so
                    // isFloating becomes false and typeFromKey gets an empty flag.
                    if (SoapSync.typeToKey(bookmark.type).equals("holiday")) {
                        try {
                            isNoHoliday = lJson.getString("is_no_holiday");
                            isFloating = lJson.getString("is_floating");
                        } catch (Exception e) {
                            Log.e("APPLOG", "EXCEPTION_TEXT_IMAGE: " + e.toString());
                        }
                    }

                    // The type is rebuilt from its own key plus the is_no_holiday flag, so a
                    // holiday may resolve to a different type here. Non-holiday events pass an
                    // empty flag.
                    loadedEvent.type = SoapSync.typeFromKey(SoapSync.typeToKey(loadedEvent.type), isNoHoliday);
                    loadedEvent.description = lEventLink;
                    loadedEvent.imageUrl = lEventPicture;

                    // Only the exact string "true" sets the flag, and an empty or any other value
                    // gives false.
                    loadedEvent.isFloating = isFloating.equals("true");
                    loadedEvent.pageUrl = lAltPicture;

                    if (loadedEvent.type == CalendarEvent.EventType.PERSON || loadedEvent.type == CalendarEvent.EventType.SAME_DAY_EVENT) {
                        String lShortDescription = "";
                        String lDate = "";
                        String lDeathDate = "";

                        // The fields are read in order and the first missing one stops the rest. A
                        // missing date therefore leaves the short description and death date empty
                        // too, while a missing death_date keeps the other two.
                        try {
                            lDate = lJson.getString("date");
                            lShortDescription = lJson.getString("short_description");
                            lDeathDate = lJson.getString("death_date");
                        } catch (Exception e) {
                            Log.e("APPLOG", "EXCEPTION_SHORT_TEXT: " + e.toString() + "\nid:" + loadedEvent.id + "\ntype:" + SoapSync.typeToKey(loadedEvent.type));
                        }

                        // Empty values leave whatever the event already held in these fields.
                        if (lShortDescription.length() > 0) {
                            loadedEvent.shortText = lShortDescription;
                        }

                        if (lDate.length() > 0) {
                            loadedEvent.date = ViewUtils.normalizeDateString(lDate);
                        }


                        if (lDeathDate.length() > 0) {
                            loadedEvent.deathDate = ViewUtils.normalizeDateString(lDeathDate);
                        }
                    } else if (loadedEvent.type == CalendarEvent.EventType.NAME_DAY) {
                        // Name days get that title's dates for the year appended to the HTML
                        // description, after a grey bold label. An empty date list appends
                        // nothing.
                        String lDates = BillingManager.CelebrationDates.formatDates(loadedEvent.title);

                        if (lDates.length() > 0) {
                            loadedEvent.description += "<span style=\"color: #888888\"><strong>Все даты именин в году: </strong></span>" + lDates;
                        }
                    }

                    // An event whose type resolved to UNKNOWN is not opened and falls through to
                    // the toast.
                    if (loadedEvent.type == unknownType) {
                        Log.i("APPLOG", "SOAP: bookmark single date got UNKNOWN type. Returning NULL");
                        loadedEvent = null;
                    } else {
                        Log.i("APPLOG", "SOAP: bookmark single date loaded (title: " + loadedEvent.title + ")");
                    }
                } else {
                    loadedEvent = null;
                }

            } catch (Exception e) {
                // Any network, JSON or parsing failure is logged and ends in the toast.
                Log.e("APPLOG", StringUtils.appendException(e, StringUtils.toBuilder("LOAD_SINGLE_BOOKMARK_DATE_EXCEPTION:")));
                loadedEvent = null;
            }

        } else if (bookmark.title.isEmpty() || bookmark.description.isEmpty() || bookmark.date.isEmpty() || bookmark.type == unknownType) {
            // Offline with incomplete data: look the event up among the cached ones
            ArrayList<CalendarEvent> events = BillingManager.events;
            Iterator<CalendarEvent> eventIter = events.iterator();

            // The first cached event matching both id and type wins. With no match, loadedEvent
            // stays null and the toast is shown.
            loadedEvent = null;

            CalendarEvent event;

            while (eventIter.hasNext()) {
                event = eventIter.next();

                if (event.id == bookmark.id && event.type == bookmark.type) {
                    loadedEvent = event;
                    break;
                }
            }
        }

        if (loadedEvent != null) {
            intent.putExtra(CalendarEvent.class.getSimpleName(), loadedEvent);
            // REORDER_TO_FRONT brings an already running SinglePageTemplate forward instead of
            // stacking another copy on the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            page.startActivity(intent);
            return;
        }

        // Reached for an empty reply, a failed request, an UNKNOWN type or no cached match.
        Toast.makeText(page, "Не удалось загрузить информацию. Проверьте соединение с интернетом и повторите попытку", Toast.LENGTH_LONG).show();

    }
}
