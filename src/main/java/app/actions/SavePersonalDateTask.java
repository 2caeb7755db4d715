/*
 * Saves the form of the personal-date screen. The title and description come from the inputs, and
 * the date comes from activity.calendar in ddMMyyyy form. In add mode it rejects an exact
 * title-and-date duplicate, uses the server's id when logged in and the server returns one
 * (otherwise a random id), and upserts the event. In edit mode it changes the list entry in place
 * and, when online and logged in, sends a SOAP editPersonalEvent request whose failure aborts the
 * save. Both success paths set BillingManager.isDirty and finish the activity.
 */
package app.actions;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.billing.LoadingDialog;
import app.sync.SoapSync;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

import pro.medio.calend_common.Activities.AddPersonalDate;
import pro.medio.calend_common.R;

/**
 * Adds a new personal event, or edits activity.editedEvent, then finishes the activity. A
 * duplicate or a failed server edit shows a toast, dismisses the loader and leaves the activity
 * open.
 */
public final class SavePersonalDateTask implements java.lang.Runnable {
    public final AddPersonalDate activity;
    public final EditText titleInput;
    public final LoadingDialog loader;

    public SavePersonalDateTask(AddPersonalDate activity, EditText titleInput, LoadingDialog loader) {
        this.activity = activity;
        this.titleInput = titleInput;
        this.loader = loader;
    }

    @Override public void run() {
        AddPersonalDate activity = this.activity;
        EditText titleInput = this.titleInput;
        LoadingDialog loader = this.loader;
        Objects.requireNonNull(activity);
        {
            // The title is used as typed, without trimming, so it must match exactly in the
            // duplicate check.
            String title = titleInput.getText().toString();
            String desc = ((EditText) activity.findViewById(R.id.new_personal_date_desc)).getText().toString();
            // A description shorter than 2 characters is passed through StringUtils.concat with two
            // spaces.
            if (desc.length() < 2) {
                desc = StringUtils.concat(desc, "  ");
            }
            // For day 5, month 3 this yields 0503 followed by the four-digit year; both the
            // duplicate check and the edit request depend on this layout.
            String date = new SimpleDateFormat("ddMMyyyy").format(activity.calendar.getTime());
            String output;
            // A null editedEvent selects add mode; otherwise the form edits that event.
            if(activity.editedEvent == null) {
                {
                    CalendarEvent event = new CalendarEvent(title, date, false, "", desc, CalendarEvent.EventType.PERSONAL_CALENDAR);
                    {
                        ArrayList<CalendarEvent> events = BillingManager.events;

                        // The duplicate check spans every event in BillingManager.events, not only
                        // personal ones, and compares title and date exactly, case included.
                        for (CalendarEvent existing : events) {
                            String existingDate = existing.date;
                            {
                                if(existingDate.equals(date) && existing.title.equals(title)) {
                                    output = "Это событие уже добавлено в ваш личный календарь. Измените дату или название события.";
                                    Toast.makeText(activity, output, Toast.LENGTH_LONG).show();
                                    loader.dismissDialog();
                                    // Returning here skips finish, so the form stays open for
                                    // correction.
                                    return;
                                }
                            }
                        }
                    }
                    // Random ids lie in 0 to 49,999,999. A server id replaces the random one
                    // unless the call returns -1: a returned 812 becomes the id, while -1 keeps
                    // the random value.
                    int id = new Random().nextInt(50000000);
                    if(!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty()) {
                        int serverId = SoapSync.addPersonalEvent(event);
                        if(serverId != -1) id = serverId;
                    }
                    event.id = id;
                    // The id is assigned before upsertEvent, so the stored event already carries
                    // it.
                    BillingManager.upsertEvent(event);
                    output = "Событие успешно добавлено!"; // Success
                }
            }

            else {
                String resultOutputLabel = "Событие успешно отредактировано!"; // Success
                {
                    int index;
                    {
                        ArrayList<CalendarEvent> events = BillingManager.events;
                        // Precondition: editedEvent is present in BillingManager.events. Fields
                        // change in place before any server call, so a failed server edit keeps
                        // the local change.
                        index = BillingManager.indexOfEvent(activity.editedEvent);
                        // Title, description and date are overwritten on the list entry, so the
                        // request below reads the new values from it.
                        events.get(index).title = title;
                        events.get(index).description = desc;
                        events.get(index).date = date;
                    }
                    // Offline or logged-out edits skip the server and still report success,
                    // keeping only the local change.
                    if(BillingManager.isNetworkAvailable(activity)) {
                        // send to server. if fails - toast
                        boolean status;
                        if(!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty())
                        {
                            // status starts false, so an exception in the request counts as
                            // failure.
                            status = false;
                            {
                                CalendarEvent event = BillingManager.events.get(index);
                                {
                                    int editedId = event.id;
                                    // Day and month are read back from the ddMMyyyy string as
                                    // one-based numbers, and the year is not sent; for 0503
                                    // followed by a year, day is 5 and month is 3.
                                    int day = Integer.valueOf(event.date.substring(0, 2));
                                    int month = Integer.valueOf(event.date.substring(2, 4));
                                    // The title and description go into the JSON payload as quoted
                                    // JSON strings; the payload is wrapped in CDATA inside the SOAP
                                    // body, where XML entities would stay literal.
                                    String escapedTitle = JSONObject.quote(event.title);
                                    String escapedDesc = JSONObject.quote(event.description);
                                    String xml;
                                    {
                                        // %s prints the ints as plain numbers and inserts the
                                        // already quoted strings unchanged, giving for example
                                        // {"id": 812, "day": 5, "month": 3, "title": "Trip",
                                        // "comment": "Note"}.
                                        String payload = String.format(
                                                "{\"id\": %s, \"day\": %s, \"month\": %s, \"title\": %s, \"comment\": %s}",
                                                editedId,
                                                day,
                                                month,
                                                escapedTitle,
                                                escapedDesc
                                        );
                                        xml = StringUtils.concat(
                                            "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soap=\"https://www.events-service.example/soapv2/\">\n"
                                            + "   <soapenv:Header/>\n"
                                            + "   <soapenv:Body>\n"
                                            + "      <soap:editPersonalEvent soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                                            + "         <event xsi:type=\"xsd:string\"><![CDATA[",
                                            payload,
                                            "]]></event>\n      </soap:editPersonalEvent>\n"
                                            + "   </soapenv:Body>\n</soapenv:Envelope>"
                                        );
                                    }
                                    try {
                                        // The request carries SoapSync's session cookie and
                                        // targets the editPersonalEvent action.
                                        String rawResult = SoapSync.postSoapWithCookie(
                                                "https://www.events-service.example/soapv2/#editPersonalEvent",
                                                xml,
                                                SoapSync.sessionCookie()
                                        );
                                        // Any occurrence of true in the response text counts as
                                        // success.
                                        status = (rawResult.contains("true"));
                                        Log.i("APPLOG", (status ? "SOAP: edited personal date" : "SOAP: did not edit personal date"));
                                    } catch (java.lang.Exception e) {
                                        String message = StringUtils.appendException(e, StringUtils.toBuilder("EDIT_PERSONALDATE_EXCEPTION: "));
                                        Log.e("APPLOG", message);
                                    }
                                }
                            }
                            // On failure the loader is dismissed and the activity stays open;
                            // isDirty is not set.
                            if(!status) {
                                output = "Ошибка редактирования личного события на сервере, попробуйте ещё раз!";
                                Toast.makeText(activity, output, Toast.LENGTH_LONG).show();
                                loader.dismissDialog();
                                return;
                            }
                        }
                    }
                    output = resultOutputLabel;
                }
            }
            // Both the add and edit successes reach this point, with output holding their message.
            Toast.makeText(activity, output, Toast.LENGTH_LONG).show();
            loader.dismissDialog();
            // isDirty is set only on successful saves, before the activity finishes.
            BillingManager.isDirty = true;
            Log.i("APPLOG", "AddPersonalDate: adding/saving personal dates data finished");
            activity.finish();
        }
    }
}
