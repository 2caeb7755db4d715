/*
 * Shows the user's favourite calendar events as a table grouped by day. onCreate posts
 * FavoritesDataReloadTask after 300 ms with a loading dialog when online and logged in, and at
 * once otherwise. loadFavorites either fetches bookmarks over SOAP or keeps the bookmarked events
 * from BillingManager.events, sorts them by month and day, and adds header, text, button and
 * separator views. Each row's bookmark button is recorded in bookmarkButtons with its event, so
 * onRestart can redraw the icons after reloading. On every stop, a background task saves bookmarks
 * and removes stale ones through SoapSync.
 */
package pro.medio.calend_common.Activities;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.actions.BookmarkOpenListener;
import app.actions.FavoritesAdapterRefreshTask;
import app.actions.FavoritesDataReloadTask;
import app.actions.FavoritesSwipeRefreshListener;
import app.actions.FavoritesToggleListener;
import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.billing.LoadingDialog;
import app.sync.SoapSync;
import app.util.StringUtils;
import app.ui.util.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.medio.calend_common.R;

public class FavoritesPage extends AppCompatActivity {
    /**
     * Container that loadFavorites clears and refills. It is assigned in onCreate, so
     * loadFavorites must not run before that.
     */
    public TableLayout favoritesTable;
    /**
     * The online path replaces this with a new list; the offline path fills it in place.
     */
    public ArrayList<CalendarEvent> favorites = new ArrayList<>();
    /**
     * Pairs each drawn event with its bookmark button. loadFavorites only appends to it.
     */
    public ArrayList<Pair<CalendarEvent, Button>> bookmarkButtons = new ArrayList<>();
    public static final int requestCode = 0;
    /**
     * Created with this activity at field initialisation. onCreate shows it only when online and
     * logged in.
     */
    public LoadingDialog loadingDialog = new LoadingDialog(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        Log.i("APPLOG", "FavoritesPage: favorites page activity started");
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        TextView title = findViewById(R.id.toolbar_title);
        title.setText("Избранные события");
        // The toolbar's bookmark, copy and share buttons are hidden and deactivated on this page.
        Button bookmarkButton = findViewById(R.id.bookmark_button);
        bookmarkButton.setVisibility(View.INVISIBLE);
        bookmarkButton.setActivated(false);
        Button copyButton = findViewById(R.id.copy_text);
        copyButton.setActivated(false);
        copyButton.setVisibility(View.INVISIBLE);
        Button shareButton = findViewById(R.id.share_button);
        shareButton.setActivated(false);
        shareButton.setVisibility(View.INVISIBLE);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_favorites);
        swipeRefreshLayout.setColorSchemeColors(getColor(R.color.BackgroundOrange));
        swipeRefreshLayout.setOnRefreshListener(new FavoritesSwipeRefreshListener(this, swipeRefreshLayout));
        favoritesTable = findViewById(R.id.favorites_table);

        // The delay is 0 ms when offline or not logged in, and 300 ms when the loading dialog is
        // shown first.
        int delay = 0;
        if (BillingManager.isNetworkAvailable(this)) {
            if (!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty()) {
                delay = 300;
                loadingDialog.showDialog();
            }
        }
        Handler h = new Handler();
        FavoritesDataReloadTask t = new FavoritesDataReloadTask(this);
        // Posted on the main thread's handler, so the reload task runs after onCreate returns.
        h.postDelayed(t, delay);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        loadFavorites();
        // Each icon follows its event's current isBookmarked flag, for every recorded pair,
        // including pairs from earlier table builds.
        for (Pair<CalendarEvent, Button> bButton : bookmarkButtons) {
            bButton.second.setCompoundDrawablesRelativeWithIntrinsicBounds(bButton.first.isBookmarked ?
                    R.drawable.favorites_on : R.drawable.favorites_off, 0, 0, 0);
        }
    }

    /**
     * Rebuilds favorites and the whole table. When online with pending deletions it runs a SOAP
     * request on the calling thread; otherwise it keeps the bookmarked entries of
     * BillingManager.events. Each date must start with two-digit day then month.
     */
    public final void loadFavorites() {
        // Everything is cleared first, so each call rebuilds from scratch. The online path needs
        // both the login and the password hash to be non-empty.
        favoritesTable.removeAllViews();
        favorites.clear();
        if (BillingManager.isNetworkAvailable(this) && !BillingManager.userLogin.isEmpty() &&
                !BillingManager.passwordHash.isEmpty()) {
            // Bookmarks are saved before the selected events are requested.
            SoapSync.saveBookmarks();
            ArrayList<CalendarEvent> bookmarksData = new ArrayList<>();
            try {
                // The envelope calls getSelectedEvents with an empty month element.
                String xmlLoadBookmarksData = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                        + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                        + "xmlns:soap=\"https://www.events-service.example/soapv2/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <soap:getSelectedEvents "
                        + "soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <month xsi:type=\"xsd:int\"></month>"
                        + "\n      </soap:getSelectedEvents>\n   </soapenv:Body>\n</soapenv:Envelope>";
                // Sent with the current session cookie. A non-empty response body is parsed as a
                // JSON array of bookmark objects.
                String resultLoadBookmarksData = SoapSync.postSoapWithCookie(
                        "https://www.events-service.example/soapv2/#getSelectedEvents", xmlLoadBookmarksData, SoapSync.sessionCookie());
                // An empty response skips parsing and leaves favorites as an empty list.
                if (resultLoadBookmarksData.length() != 0) {
                    JSONArray bookmarks = new JSONArray(resultLoadBookmarksData);
                    for (int i = 0; i < bookmarks.length(); i++) {
                        JSONObject bookmarkData = bookmarks.getJSONObject(i);
                        // id and user_event_id arrive as strings and are parsed here. A
                        // non-numeric value throws into the outer catch.
                        int id = Integer.parseInt(bookmarkData.getString("id"));
                        String type = bookmarkData.getString("type_of_event");
                        int userEventId = Integer.parseInt(bookmarkData.getString("user_event_id"));
                        String title = bookmarkData.getString("name");
                        // Strips quotes and brackets so a JSON-style date list becomes
                        // comma-separated text, for example ["15-03","20-04"] becomes 15-03,20-04.
                        String dates = bookmarkData.getString("date").replace("\"", "").replace("[", "").replace("]", "");
                        String shortDescription = bookmarkData.getString("short_description");
                        boolean isNoHoliday = false;
                        if (type.equals("holiday")) {
                            try {
                                // no_holiday is read only for type "holiday"; a missing key is
                                // logged and leaves isNoHoliday false.
                                isNoHoliday = bookmarkData.getString("no_holiday").equals("1");
                            } catch (Exception e) {
                                Log.e("APPLOG", "EXCEPTION_BOOKMARK_DATES_NO_HOLIDAY: " + e.toString());
                            }
                        }
                        // The no-holiday flag is passed as the string "true" or "false".
                        CalendarEvent.EventType eventType = SoapSync.typeFromKey(type, isNoHoliday ? "true" : "false");

                        // Creates one CalendarEvent per listed date, all sharing the same id, user
                        // event id, title, type and short description.
                        for (String date : dates.split(",")) {
                            if (date.length() == 5) {
                                // A five-character date such as "15-03" becomes "15030000":
                                // characters 0–1 and 3–4 are kept as day and month, the middle
                                // character is dropped and four zeros are appended. Dates of any
                                // other length are kept unchanged.
                                date = date.substring(0, 2) + date.substring(3, 5) + "0000";
                            }
                            CalendarEvent newBookmarkEvent = new CalendarEvent(title, date, false, "", "", eventType);
                            newBookmarkEvent.id = id;
                            newBookmarkEvent.userEventId = userEventId;
                            newBookmarkEvent.isBookmarked = true;
                            // An empty short description keeps whatever shortText the constructor
                            // set.
                            if (shortDescription.length() > 0) {
                                newBookmarkEvent.shortText = shortDescription;
                            }
                            bookmarksData.add(newBookmarkEvent);
                        }
                    }
                    Log.i("APPLOG", "SOAP: bookmarks dates data loaded");
                }
            } catch (Exception e) {
                Log.e("APPLOG", StringUtils.appendException(e, StringUtils.toBuilder("LOAD_BOOKMARKS_DATA_ERROR:")));
            }
            // The fetched list replaces favorites even when parsing stopped early; the loading
            // dialog is dismissed 200 ms later.
            favorites = bookmarksData;
            Handler h = new Handler();
            FavoritesAdapterRefreshTask t = new FavoritesAdapterRefreshTask(this);
            h.postDelayed(t, 200);
        } else {
            // Offline or logged out, the same event objects from BillingManager.events are added
            // in their list order, ready for the sort below.
            for(CalendarEvent event : BillingManager.events) {
                if (event.isBookmarked) {
                    favorites.add(event);
                }
            }
        }

        // Bubble sort that makes size full passes with no early exit. Each date needs at least
        // four leading digits in ddMM form.
        if (favorites.size() > 1) {
            for (int i = 0; i < favorites.size(); i++) {
                for (int j = 0; j < favorites.size() - 1; j++) {
                    String firstEventDate = favorites.get(j).date;
                    String secondEventDate = favorites.get(j+1).date;
                    int firstEventDay = Integer.parseInt(firstEventDate.substring(0, 2));
                    int firstEventMonth = Integer.parseInt(firstEventDate.substring(2, 4));
                    int secondEventDay = Integer.parseInt(secondEventDate.substring(0, 2));
                    int secondEventMonth = Integer.parseInt(secondEventDate.substring(2, 4));
                    // Dates are ddMM: a pair is swapped unless the second month is later, or the same
                    // month with a later day.
                    // Examples: "1503" then "1002" swap; "2003" then "1004" stay; equal dates swap.
                    boolean swapPosition = !(secondEventMonth > firstEventMonth || secondEventMonth >= firstEventMonth && secondEventDay > firstEventDay);
                    if (swapPosition) {
                        CalendarEvent e1 = favorites.get(j);
                        CalendarEvent e2 = favorites.get(j+1);
                        favorites.set(j, e2);
                        favorites.set(j+1, e1);
                    }
                }
            }
        }

        // An empty list gets one centred message row, and the loop below then adds nothing.
        if (favorites.size() == 0) {
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            int marginTop = (int) getResources().getDimension(R.dimen.DividerMargin);
            rowParams.setMargins(15, marginTop, 0, 0);
            TextView error = new TextView(this);
            error.setText("У вас пока нет избранных событий!");
            error.setTextSize(BillingManager.textSizeMain);
            error.setTextColor(getResources().getColor(R.color.Black2));
            error.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            error.setLayoutParams(rowParams);
            TableRow rowError = new TableRow(this);
            rowError.setLayoutParams(rowParams);
            rowError.addView(error);
            favoritesTable.addView(rowError, rowParams);
        }
        // Holds the date of the last group header. A header is added whenever an event's first
        // four characters (ddMM) differ from it, so after sorting each day gets one header. The
        // first event gets a header unless its date starts with "0000".
        String latestDateTitle = "00000000";
        for(CalendarEvent event : favorites) {
            if (!event.date.substring(0, 4).equals(latestDateTitle.substring(0, 4))) {
                TextView dateTitle = new TextView(this);
                dateTitle.setTextColor(getColor(R.color.BackgroundOrange));
                dateTitle.setTextSize(BillingManager.textSizeGroupTitle);
                dateTitle.setText(ViewUtils.formatRussianDateFull(event.date, false, false));
                TableRow.LayoutParams removeDayParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                removeDayParams.setMargins(0, (int)getResources().getDimension(R.dimen.MainMenuTitleMargin), 0,
                    (int)getResources().getDimension(R.dimen.DividerMargin));
                View separator = new View(this);
                TableRow.LayoutParams separatorParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        BillingManager.dividerHeight);
                separator.setBackgroundColor(getResources().getColor(R.color.DividerColor));
                // latestDateTitle changes only when a header is created.
                latestDateTitle = event.date;
                TableRow rowDateTitle = new TableRow(this);
                rowDateTitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                rowDateTitle.addView(dateTitle, removeDayParams);
                favoritesTable.addView(rowDateTitle);
                favoritesTable.addView(separator, separatorParams);
            }
            // Each event adds, in this order: a type row, a title row with a bookmark button, an
            // optional short-text row and a separator.
            int margin = (int) getResources().getDimension(R.dimen.DividerMargin);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            TableRow row0 = new TableRow(this);
            row0.setLayoutParams(rowParams);
            String eventTitle = CalendarEvent.getTypeTitle(event.type);
            // Only PERSON and SAME_DAY_EVENT rows combine the type title with the event's date;
            // beforeChrist adds a further suffix.
            if (event.type == CalendarEvent.EventType.PERSON || event.type == CalendarEvent.EventType.SAME_DAY_EVENT) {
                eventTitle = StringUtils.appendText(eventTitle, " — ").append(ViewUtils.formatRussianDate(event.date,
                        false)).toString();
                if (event.beforeChrist) {
                    eventTitle = StringUtils.concat(eventTitle, " до н. э.");
                }
            }
            TextView type = new TextView(this);
            type.setText(eventTitle);
            type.setTextSize(BillingManager.textSizeMain);
            type.setTextColor(getResources().getColor(R.color.Grey));
            // The very large weight lets the text take nearly all the spare width in its row.
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 100000);
            params.setMargins(0, margin, 0, 0);
            type.setLayoutParams(params);
            row0.addView(type);
            favoritesTable.addView(row0, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            TableRow titleRow = new TableRow(this);
            TextView title1 = new TextView(this);
            title1.setText(event.title);
            title1.setTextSize(BillingManager.textSizeTitle);
            title1.setLineSpacing(0, 1.2f);
            TableRow.LayoutParams params0 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 100000);
            // Short text under three characters puts a bottom margin on the title. Text of length
            // 1 or 2 also gets its own row below.
            if (event.shortText.length() < 3) {
                params0.setMargins(0, 0, 0, margin);
            }
            title1.setLayoutParams(params0);
            title1.setPadding(0, 0, 40, 20);
            titleRow.addView(title1);
            title1.setOnClickListener(new BookmarkOpenListener(this, event));
            Button bookmark = new Button(this);
            bookmark.setId(Button.generateViewId());
            // Zero text size and no background leave only the start drawable, the bookmark icon,
            // visible.
            bookmark.setTextSize(0);
            bookmark.setBackground(null);
            bookmark.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            bookmark.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    event.isBookmarked ? R.drawable.favorites_on : R.drawable.favorites_off, 0, 0, 0);
            // A fixed width from IconSizeLayer and a tiny weight mean the button gets almost none
            // of the spare width.
            TableRow.LayoutParams params1 = new TableRow.LayoutParams((int)getResources().getDimension(R.dimen.IconSizeLayer),
                    TableRow.LayoutParams.MATCH_PARENT, 0.000001f);
            bookmark.setLayoutParams(params1);
            titleRow.addView(bookmark);
            favoritesTable.addView(titleRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
            if (event.shortText.length() > 0) {
                TextView shortText = new TextView(this);
                shortText.setTextColor(getColor(R.color.BackgroundDarkGrey));
                shortText.setTextSize(BillingManager.textSizeHint);
                shortText.setText(event.shortText);
                shortText.setTypeface(shortText.getTypeface(), Typeface.BOLD);
                TableRow rowShortText = new TableRow(this);
                rowShortText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                TableRow.LayoutParams shortTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 100000);
                shortTextParams.setMargins(0, 0, 0, margin);
                // Right padding of the icon size plus 5 keeps the short text clear of the bookmark
                // column.
                rowShortText.setPadding(0, 0, (int)getResources().getDimension(R.dimen.IconSize) + 5, 0);
                rowShortText.addView(shortText, shortTextParams);
                favoritesTable.addView(rowShortText);
            }
            View separator0 = new View(this);
            TableRow.LayoutParams separatorParams0 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    BillingManager.dividerHeight, 1);
            separator0.setBackgroundColor(getResources().getColor(R.color.DividerColor));
            favoritesTable.addView(separator0, separatorParams0);
            // The toggle listener receives the event, the title view and the button itself.
            bookmark.setOnClickListener(new FavoritesToggleListener(this, event, title1, bookmark));
            // Recorded so onRestart can reset the icon from the event's flag.
            bookmarkButtons.add(new Pair<>(event, bookmark));
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    public void goBackButton(View v) {
        onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including when another activity covers this one. AsyncTask executes
        // it off the main thread.
        new ClearBookmarksTask().execute();
    }

    /**
     * An inner class, so each instance holds a reference to the enclosing activity.
     */
    public class ClearBookmarksTask extends AsyncTask<Void, Void, Integer> {
        @Override
        public Integer doInBackground(Void... params) {
            Log.i("APPLOG", "FavoritesPages: favorite pages delete started...");
            // Bookmarks are saved first, then stale ones are removed. The returned 0 carries no
            // result.
            SoapSync.saveBookmarks();
            SoapSync.removeStaleBookmarks();
            Log.i("APPLOG", "FavoritesPages: favorite pages delete finished");
            return 0;
        }
    }
}
