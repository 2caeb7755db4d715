/*
 * Runs the app's main screen, which shows one day's calendar events in eight stacked sections and
 * saves the in-memory event list to a local SQLite database in the background. onCreate sets up
 * the navigation drawer, swipe-to-refresh, a Wi-Fi state receiver, a 10-second save timer and,
 * when enabled, a full-screen ad, then calls showDate for today. refreshDateLabels turns the
 * chosen calendar day into a ddMMyyyy string, asks SoapSync for that day's data and calls
 * showDate. showDate clears the tables, fills them through addEventRow and calls hideSection for
 * each empty section, which re-anchors the next label. State is shared through BillingManager's
 * static fields (events, isDirty, shownDate) and the moon counters, which showDate sets and
 * addEventRow reads.
 */
package pro.medio.calend_common.Activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import app.actions.BuyProVisibilityTask;
import app.actions.MainMenuDatePickerShowListener;
import app.actions.DismissClickListener;
import app.actions.EmptyDialogClickListener;
import app.actions.FavoriteClickListener;
import app.actions.MenuNavigation;
import app.actions.MainMenuDateListener;
import app.actions.OpenPageListener;
import app.actions.RefreshListener;
import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.database.LocalDatabaseHelper;
import app.sync.SoapSync;
import wifi.sync.WifiStateControl;
import app.util.StringUtils;
import app.ui.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import pro.medio.calend_common.R;

import static app.billing.CalendarEvent.EventType.MOON_CALENDAR;
import static app.billing.CalendarEvent.EventType.PERSON;
import static app.billing.CalendarEvent.EventType.PERSONAL_CALENDAR;
import static app.billing.CalendarEvent.EventType.SAME_DAY_EVENT;

/**
 * Also acts as the navigation drawer's item listener, registered on the NavigationView in
 * onCreate.
 */
public class MainMenu extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public Calendar calendar = Calendar.getInstance();
    public static View menuView;
    /**
     * Static, so it holds the drawer of whichever instance ran onCreate last; onBackPressed and
     * onNavigationItemSelected both use it.
     */
    public static DrawerLayout drawerLayout;
    /**
     * Created only when BillingManager allows ads and billing is ready, and stays null otherwise.
     */
    public InterstitialAd interstitialAd;
    // Started in onCreate, ended in onDestroy.
    public WifiStateControl wifiStateControl;
    /**
     * Fires backupTask every 10 seconds, starting 10 seconds after onCreate, until onDestroy
     * cancels it.
     */
    public Timer mainSave;
    /**
     * Cycles through 0..5, one step per timer tick. A save sets it to -1 so the same tick's step
     * brings it to 0. An idle tick logs only at 0, so with nothing to save the "nothing changed"
     * line appears once every six ticks, or once a minute.
     */
    public static int saveCounter;

    /**
     * Set by showDate from the moon entries of the exact date: 0 if there are none, 1 if one is a
     * whole-day entry, otherwise the number of timed entries. addEventRow uses it to choose the
     * moon label format.
     */
    public int moonDayCount=0;
    /**
     * Counts the moon rows addEventRow has handled since the last showDate reset. Its value mod 2
     * or mod 3 picks which label a timed row gets.
     */
    public int moonPageIndex = 0;
    /**
     * Set in showDate from the third timed moon entry. It is used only as the end of the middle "С
     * … до …" label.
     */
    public String moonDayText = "";
    /**
     * One flag per section, cleared at the start of each showDate and set once a row is added to
     * that section's table. hideSection reads the flags of the sections above a hidden one to find
     * where the next label should sit.
     */
    public boolean holidaysVisible = false;
    public boolean sameDayRandomVisible = false;
    public boolean nameDayVisible = false;
    public boolean sameDayEventVisible = false;
    public boolean personVisible = false;
    public boolean nationalVisible = false;
    public boolean moonVisible = false;
    public boolean personalVisible = false;
    /**
     * Handed to the DatePickerDialog that editDate builds, so it receives the day the user picks.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new MainMenuDateListener(this);

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. Only a press with the drawer closed reaches
        // the default handling, which leaves the screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer is closed before navigation runs. Returning true tells the NavigationView to
        // mark the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        new MenuNavigation(this, item.getItemId()).run();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_menu);
        // Marking the data dirty at start-up makes the first timer tick, 10 seconds in, run a
        // save.
        BillingManager.isDirty = true;

        //WIFI callback
        wifiStateControl = new WifiStateControl();
        IntentFilter stateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The filter passes only Wi-Fi state changes to the receiver. onDestroy unregisters the
        // same receiver object, so this registration must stay paired with that call.
        registerReceiver(wifiStateControl.stateReceiver, stateFilter);

        Toolbar toolbar = findViewById(R.id.toolbar_main_menu);
        setSupportActionBar(toolbar);

        //Working with navigation drawer
        drawerLayout = findViewById(R.id.main_drawer);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        // The toggle connects the toolbar's home button to the drawer. Adding it as a drawer
        // listener keeps its icon in step with opening and closing, and syncState sets the icon
        // for the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        //Registering the toggle as a drawer listener
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            // Replaces the home indicator with the menu_white drawable while home-as-up stays
            // enabled.
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu_white);
        }

        //Making menu buttons enlarged
        for (int it = 0; it < toolbar.getChildCount(); ++it) {
            if (toolbar.getChildAt(it) instanceof ImageButton) {
                toolbar.getChildAt(it).setScaleX(1.13F);
                toolbar.getChildAt(it).setScaleY(1.13F);
            }
        }

        // The Handler is created on the thread running onCreate, so BuyProVisibilityTask runs on
        // that thread one second later.
        Handler handler = new Handler();
        handler.postDelayed(new BuyProVisibilityTask(this), 1000);

        Log.i("APPLOG", "MainMenu: navigation view set");

        //Swipe to refresh
        SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_layout_main_menu);
        pullToRefresh.setColorSchemeColors(getColor(R.color.BackgroundOrange));
        // The listener gets the layout as well as the activity.
        pullToRefresh.setOnRefreshListener(new RefreshListener(this, pullToRefresh));
        Log.i("APPLOG", "MainMenu: swipe-to-refresh set");

        mainSave = new Timer();

        // Runs on the Timer's own thread, not the UI thread. It only starts a SaveDatabaseTask and
        // updates the static flags.
        TimerTask backupTask = new TimerTask() {
            @Override
            public void run() {
                if(BillingManager.isDirty){
                    new SaveDatabaseTask().execute();
                    Log.i("APPLOG", "MainMenu: async save done");
                    // The flag is cleared as soon as the task is started, not when it ends. A
                    // change that sets isDirty again during the save is written on a later tick.
                    BillingManager.isDirty = false;
                    saveCounter=-1;
                } else if(saveCounter == 0){
                    Log.i("APPLOG", "MainMenu: nothing changed, no need to save");
                }

                // Example: after a save the counter goes -1 → 0. The next idle tick logs and steps
                // to 1, then 2..5, then wraps to 0, so it logs again six ticks later.
                saveCounter = (saveCounter+1)%6;
            }
        };

        // The first run comes 10 000 ms after scheduling, and the period between runs is 10 000
        // ms.
        mainSave.schedule(backupTask, 10000, 10000);
        Log.i("APPLOG", "MainMenu: main save timer has started");

        //Setting today date under menu label
        String todayDate = ViewUtils.getTodayDate();
        TextView menuDate = findViewById(R.id.toolbar_date);
        // The toolbar date starts with the short form of today's date. refreshDateLabels later
        // replaces it with the full form of the date it shows.
        if(menuDate!=null)
            menuDate.setText(ViewUtils.formatRussianDate(todayDate, true));

        //Initialize ads
        if (BillingManager.showAds && BillingManager.isBillingReady) {
            this.interstitialAd = new InterstitialAd(this);
            this.interstitialAd.setBlockId("YOUR_BLOCK_ID");
            AdRequest adRequest = new AdRequest.Builder().build();
            // The listener must be in place before loadAd so that onAdLoaded arrives. That
            // callback shows the ad at once, and the others only log.
            this.interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {

                @Override
                public void onAdLoaded() {
                    Log.i("APPLOG", "Mobile fullscreen ad loaded, showing...");
                    MainMenu.this.interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    Log.i("APPLOG", "Mobile fullscreen ad failed to load: " + adRequestError.toString());
                }

                @Override
                public void onAdShown() {
                    Log.i("APPLOG", "Mobile fullscreen ad shown");
                }

                @Override
                public void onAdDismissed() {
                    Log.i("APPLOG", "Mobile fullscreen dismissed");
                }

                @Override
                public void onLeftApplication() {
                    Log.i("APPLOG", "User has left from app");
                }

                @Override
                public void onReturnedToApplication() {
                    Log.i("APPLOG", "User has returned from app");
                }
            });

            // Loading runs asynchronously, so the screen goes on to showDate without waiting for
            // the ad.
            this.interstitialAd.loadAd(adRequest);
        }

        // Fills the sections with today's events from BillingManager.events as they stand in
        // memory.
        showDate(todayDate);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wifiStateControl.stateReceiver);
        // The save timer ends with this screen, so what it has not saved yet is saved now.
        mainSave.cancel();
        // The task is an inner class, so it still reaches this activity's application context
        // after onDestroy returns.
        if (BillingManager.isDirty) new SaveDatabaseTask().execute();
    }

    //On main menu restart
    @Override
    public void onRestart(){
        super.onRestart();
        Log.i("APPLOG", "MainMenu: main menu has restarted, last menu date: "+BillingManager.shownDate);
        // shownDate is reused only when it holds a full ddMMyyyy date, so an unset one leaves
        // the screen as it is.
        if(BillingManager.shownDate.length()==8) showDate(BillingManager.shownDate);
    }

    /**
     * Adds one event to the given table as up to three rows: an optional date row (person,
     * same-day event and moon), a title row with a favorite button, and an optional short-text
     * row. A divider goes in front whenever the table already has rows. For a whole-day moon date
     * the first moon call returns before adding anything.
     */
    public final void addEventRow(CalendarEvent event, int tableId){
        // Converts the DividerMargin dimension to whole pixels for the margins below.
        int margin = (int) getResources().getDimension(R.dimen.DividerMargin);
        TableLayout tableLayout = findViewById(tableId);
        TableRow tableRow = new TableRow(this);
        TableRow.LayoutParams tableRowParams=
                new TableRow.LayoutParams
                        (TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(tableRowParams);

        //Adding flat divider if the table already has rows
        if(tableLayout.getChildCount()>0) {
            View view = new View(this);
            TableRow.LayoutParams dividerParams =
                    new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, BillingManager.dividerHeight, 1);
            view.setBackgroundColor(getResources().getColor(R.color.DividerColor));
            tableLayout.addView(view, dividerParams);
        }

        //Adding date label only if person, same day event or moon
        if(event.type == PERSON || event.type == SAME_DAY_EVENT || event.type == MOON_CALENDAR){
            TextView dateTextView = new TextView(this);
            String fDate = "";

            if(event.type == MOON_CALENDAR){
                // On a whole-day date (count 1) the first moon row is dropped. The index then
                // moves to 1 so that later moon rows on that date get the "Весь день" label. The
                // table is empty at this point, so no divider was added.
                if(moonDayCount==1 && moonPageIndex == 0){
                    //First whole-day moon entry is skipped
                    moonPageIndex++;
                    return;
                } else if(moonDayCount==1){
                    fDate = "Весь день";
                } else if(moonDayCount==2){
                    fDate+=moonPageIndex%2==0? "До ":"После ";
                    fDate+= CalendarEvent.formatDate(event.moonTime).substring(9);
                    fDate+=" МСК";
                    moonPageIndex++;
                } else {
                    if(moonPageIndex%3 == 0){
                        fDate+="До "+CalendarEvent.formatDate(event.moonTime).substring(9);
                    } else if(moonPageIndex%3 == 1){
                        fDate+="С "+CalendarEvent.formatDate(event.moonTime).substring(9)+" до "+moonDayText;
                    } else {
                        fDate+="После "+CalendarEvent.formatDate(event.moonTime).substring(9);
                    }
                    fDate+=" МСК";
                    moonPageIndex++;
                }
            } else {
                // Person and same-day-event rows show the event's own date, formatted with the
                // flag set to false.
                fDate = ViewUtils.formatRussianDate(event.date, false);
                // For events flagged beforeChrist the date gets the " до н. э." suffix.
                if(event.beforeChrist){  fDate+=" до н. э."; }
            }

            dateTextView.setText(fDate);
            dateTextView.setTextSize(BillingManager.textSizeMain);
            dateTextView.setTextColor(getResources().getColor(R.color.Grey));
            TableRow.LayoutParams trvParams = new TableRow.LayoutParams
                    (TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT, 100000);
            trvParams.setMargins(0, margin, 0, 0);
            dateTextView.setLayoutParams(trvParams);
            tableRow.addView(dateTextView);
            tableLayout.addView(tableRow, new TableLayout.LayoutParams
                    (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            //Making new table row for title
            tableRow = new TableRow(this);
        }

        TextView textView = new TextView(this);

        textView.setText(event.title);
        textView.setTextSize(BillingManager.textSizeTitle);
        textView.setLineSpacing(0, 1.2f);
        TableRow.LayoutParams lParams = new TableRow.LayoutParams
                (TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 100000);

        //Setting proper margins
        if(event.type == PERSON || event.type == SAME_DAY_EVENT || event.type == MOON_CALENDAR){
            if(event.type != PERSON)
                lParams.setMargins(0, 0, 0, margin);
        } else {
            lParams.setMargins(0, margin, 0, margin);
        }
        textView.setLayoutParams(lParams);
        // These padding values are raw pixels, not dimension resources.
        textView.setPadding(0, 10, 20, 20);
        tableRow.addView(textView);
        // Tapping the title hands this event to OpenPageListener.
        textView.setOnClickListener(new OpenPageListener(this, event));

        // A zero text size and a null background leave only the star drawable visible. The
        // drawable matches the event's isBookmarked state when the row is built.
        Button button_favorite = new Button(this);
        // Each button gets a freshly generated id that is unique at runtime.
        int newId = Button.generateViewId();
        button_favorite.setId(newId);
        button_favorite.setTextSize(0);
        button_favorite.setBackground(null);
        button_favorite.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        button_favorite.setCompoundDrawablesRelativeWithIntrinsicBounds
                (event.isBookmarked? R.drawable.favorites_on : R.drawable.favorites_off,
                        0, 0, 0);
        TableRow.LayoutParams lParams2 = new TableRow.LayoutParams
                ((int) getResources().getDimension(R.dimen.IconSizeLayer), TableRow.LayoutParams.MATCH_PARENT, (float)0.000001);
        lParams2.setMargins(4*BillingManager.dividerHeight,0,0,0);
        button_favorite.setLayoutParams(lParams2);
        tableRow.addView(button_favorite);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams
                (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // The short text goes in its own row under the title. Its right padding (IconSize + 5)
        // keeps the text clear of the column under the star.
        if(event.shortText.length()>0){
            TextView shortView = new TextView(this);
            shortView.setTextColor(getColor(R.color.BackgroundDarkGrey));
            shortView.setTextSize(BillingManager.textSizeHint);
            shortView.setText(event.shortText);

            shortView.setTypeface(shortView.getTypeface(), Typeface.BOLD);
            tableRow = new TableRow(this);
            tableRow.setLayoutParams(
                    new TableRow.LayoutParams
                            (TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));
            TableRow.LayoutParams lParams3 = new TableRow.LayoutParams
                    (TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100000);
            lParams3.setMargins(0, 0, 0, margin);
            tableRow.setPadding(0,0,(int) getResources().getDimension(R.dimen.IconSize)+5,0);
            tableRow.addView(shortView, lParams3);
            tableLayout.addView(tableRow);
        }
        // The listener receives both the event and its button.
        button_favorite.setOnClickListener(new FavoriteClickListener(event, button_favorite));
        // Moon and personal rows keep the button's space in the layout, because INVISIBLE still
        // takes part in measuring. The button is also disabled, so it cannot receive clicks.
        if(event.type == MOON_CALENDAR || event.type == PERSONAL_CALENDAR){
            button_favorite.setEnabled(false);
            button_favorite.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the date held in calendar. It stores it as BillingManager.shownDate, asks SoapSync
     * for that one-day period, then updates the toolbar date and the relative label.
     */
    public final void refreshDateLabels(boolean downloadData){
        int cDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to get the usual month number for
        // formatDate.
        int cMonth = calendar.get(Calendar.MONTH) + 1;
        int cYear = calendar.get(Calendar.YEAR);

        String dd = ViewUtils.formatDate(cDay, cMonth, cYear);
        // Recording the date here lets onRestart redraw the same day, and its 8-character check
        // expects this ddMMyyyy form.
        BillingManager.shownDate = dd;

        //Getting last pages data text date
        Context appContext = this.getApplicationContext();
        LocalDatabaseHelper appDatabaseHelper = new LocalDatabaseHelper(appContext);
        SQLiteDatabase db = appDatabaseHelper.getWritableDatabase();
        String repDate = "";

        // Reads every row of update_info_table and keeps the value of the last row read without
        // error. If the table is empty, repDate stays "".
        Cursor cursor = db.query("update_info_table", new String[] {"last_pages_data_download"},
                null, null, null, null, null);
        while(cursor.moveToNext()){
            try{
                repDate = cursor.getString(cursor.getColumnIndexOrThrow("last_pages_data_download"));
            } catch (Exception e){
                Log.e("APPLOG", StringUtils.appendException(e, StringUtils.toBuilder("GET_LAST_DATE:")));
            }
        }
        cursor.close();
        appDatabaseHelper.close();

        // Requests a one-day period: start and end are the same date. The last-download value and
        // the caller's flag go along with it.
        SoapSync.loadPagesForPeriod(dd, dd, repDate, downloadData);

        ((TextView) findViewById(R.id.toolbar_date))
                .setText(ViewUtils.formatRussianDateFull
                        (ViewUtils.formatDate(cDay, cMonth, cYear), true, true));

        SoapSync.loadBookmarks();
        // Redraws the sections for the chosen date after the data and bookmark loads have been
        // requested.
        showDate(ViewUtils.formatDate(cDay, cMonth, cYear));
        TextView txt = findViewById(R.id.date_under_toolbar);

        // d1 is the shown day and d2 is today, so a positive difference means a future date.
        String d1 = ViewUtils.formatDate(cDay, cMonth, cYear);
        String d2 = ViewUtils.getTodayDate();

        SimpleDateFormat myFormat = new SimpleDateFormat("ddMMyyyy");
        // Parsed in UTC, where every day has 24 hours, so a clock change between the dates
        // cannot cut the difference short.
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date firstDate = myFormat.parse(d1);
            Date secondDate = myFormat.parse(d2);
            long diff = firstDate.getTime() - secondDate.getTime();
            // The day difference is truncated toward zero. Both dates are parsed at midnight UTC,
            // so it is a whole number of days.
            int days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            // The five nearest days (-2..2) get word labels, and any other difference falls
            // through to a counted phrase.
            if(days==0){
                txt.setText("Сегодня");
            } else if(days == 1){
                txt.setText("Завтра");
            } else if(days == 2){
                txt.setText("Послезавтра");
            } else if(days == -1){
                txt.setText("Вчера");
            } else if(days == -2){
                txt.setText("Позавчера");
            } else {

                // Example: days = -12 gives 12 % 100 = 12, which is outside both ranges, so the
                // label is "12 дней назад". days = 101 gives 101 % 100 = 1 and a last digit of 1,
                // so the label is "Через 101 день".
                int absDays = Math.abs(days);
                String sfx = "дней";
                // Russian plural: numbers ending in 5–20 always take "дней". Otherwise the last digit
                // decides: 1 gives "день", 2–4 give "дня", and the rest "дней". For example 21 день,
                // 23 дня, 12 дней, 111 дней.
                if(absDays%100<=4 || absDays%100>=21){
                    if(absDays%10 == 1){
                        sfx = "день";
                    } else if(absDays%10 == 2 || absDays%10 == 3 || absDays%10 == 4){
                        sfx = "дня";
                    }
                }

                String dd2;
                if(days>0){
                    dd2 = "Через "+days+" "+sfx;
                } else {
                    dd2 = Math.abs(days)+" "+sfx+" назад";
                }
                txt.setText(dd2);
            }
        } catch(Exception e){
            Log.e("APPLOG", StringUtils.appendException(e, StringUtils.toBuilder("EXCEPTION_DATE_PARSE: ")));
        }
    }

    /**
     * Rebuilds every section for a ddMMyyyy date string. It sets the moon counters first, because
     * addEventRow depends on them during the fill. It then restores the default label chain,
     * empties all eight tables and refills them from BillingManager.events. Finally it hides the
     * sections that received no rows.
     */
    public final void showDate(String showDate){
        // Both moon counters are reset for each date, so labels from a previously shown day cannot
        // carry over.
        moonPageIndex = 0;
        moonDayCount = 0;
        // Counts the moon entries for the exact date. A moonTime of 0 marks a whole-day entry:
        // the count becomes 1 and the scan stops. Otherwise moonDayCount is the number of timed
        // entries.
        for (CalendarEvent event : BillingManager.events){
            if(event.date.equals(showDate) && event.type == MOON_CALENDAR){
                if(event.moonTime == 0){
                    moonDayCount = 1;
                    break;
                } else {
                    moonDayCount++;
                    // The third moon entry's time is the end time of the middle "С … до …" label
                    // in addEventRow.
                    if(moonDayCount == 3){
                        moonDayText = CalendarEvent.formatDate(event.moonTime).substring(9);
                    }
                }
            }
        }

        // Puts every label back into the default chain, each below the previous section's bottom
        // divider. The order is personal, holidays, same-day random, name day, same-day event,
        // person, national, then moon. The personal label sits below date_under_toolbar. This
        // undoes any re-anchoring an earlier hideSection call made.
        int margin = BillingManager.marginHorizontal;
        findViewById(R.id.date_under_toolbar).setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.date_under_toolbar);
        findViewById(R.id.personal_calendar_label).setLayoutParams(labelParams);
        findViewById(R.id.personal_calendar_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_personal_calendar_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_personal_calendar_bottom).setVisibility(View.VISIBLE);

        labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.divider_personal_calendar_bottom);
        findViewById(R.id.holidays_label).setLayoutParams(labelParams);
        findViewById(R.id.holidays_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_holidays_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_holidays_bottom).setVisibility(View.VISIBLE);

        labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.divider_holidays_bottom);
        findViewById(R.id.same_day_random_label).setLayoutParams(labelParams);
        findViewById(R.id.same_day_random_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_same_day_random_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_same_day_random_bottom).setVisibility(View.VISIBLE);

        labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.divider_same_day_random_bottom);
        findViewById(R.id.name_day_label).setLayoutParams(labelParams);
        findViewById(R.id.name_day_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_name_day_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_name_day_bottom).setVisibility(View.VISIBLE);

        labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.divider_name_day_bottom);
        findViewById(R.id.same_day_event_label).setLayoutParams(labelParams);
        findViewById(R.id.same_day_event_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_same_day_event_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_same_day_event_bottom).setVisibility(View.VISIBLE);


        labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.divider_same_day_event_bottom);
        findViewById(R.id.person_label).setLayoutParams(labelParams);
        findViewById(R.id.person_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_person_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_person_bottom).setVisibility(View.VISIBLE);

        labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.divider_person_bottom);
        findViewById(R.id.national_calendar_label).setLayoutParams(labelParams);
        findViewById(R.id.national_calendar_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_national_calendar_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_national_calendar_bottom).setVisibility(View.VISIBLE);

        labelParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(margin, 0, margin,0);
        labelParams.addRule(RelativeLayout.BELOW, R.id.divider_national_calendar_bottom);
        findViewById(R.id.moon_calendar_label).setLayoutParams(labelParams);
        findViewById(R.id.moon_calendar_label).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_moon_calendar_top).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_moon_calendar_bottom).setVisibility(View.VISIBLE);

        // The flags are cleared before the fill so that hideSection sees only this date's results.
        personalVisible = false;
        holidaysVisible = false;
        sameDayRandomVisible = false;
        nameDayVisible = false;
        sameDayEventVisible = false;
        personVisible = false;
        nationalVisible = false;
        moonVisible = false;
        ((TableLayout) findViewById(R.id.personal_calendar_table)).removeAllViews();
        ((TableLayout) findViewById(R.id.holidays_table)).removeAllViews();
        ((TableLayout) findViewById(R.id.same_day_random_table)).removeAllViews();
        ((TableLayout) findViewById(R.id.name_day_table)).removeAllViews();
        ((TableLayout) findViewById(R.id.same_day_event_table)).removeAllViews();
        ((TableLayout) findViewById(R.id.person_table)).removeAllViews();
        ((TableLayout) findViewById(R.id.national_calendar_table)).removeAllViews();
        ((TableLayout) findViewById(R.id.moon_calendar_table)).removeAllViews();

        // Becomes false as soon as any event matches the date, whether or not that event produces
        // a row.
        boolean emptyLayers = true;
        for(CalendarEvent event : BillingManager.events) {


            // Non-floating events match on the first four characters (ddMM), so an event from any
            // year on the same day and month is shown. Floating events need the full date to
            // match.
            if ((!event.isFloating && (event.date.substring(0, 4).equals(showDate.substring(0, 4))))||
                    (event.isFloating && (event.date.equals(showDate)))){
                emptyLayers = false;
                switch(event.type){
                    case PERSONAL_CALENDAR:
                        // Personal events with a negative id add no row. Because emptyLayers was
                        // already cleared, they still suppress the "could not load" toast.
                        if(event.id>=0) {
                            personalVisible = true;
                            addEventRow(event, R.id.personal_calendar_table);
                        }
                        break;
                    case HOLIDAY:
                        holidaysVisible = true;
                        addEventRow(event, R.id.holidays_table);
                        break;
                    case SAME_DAY_RANDOM:
                        sameDayRandomVisible = true;
                        addEventRow(event, R.id.same_day_random_table);
                        break;
                    case NAME_DAY:
                        nameDayVisible = true;
                        addEventRow(event, R.id.name_day_table);
                        break;
                    case SAME_DAY_EVENT:
                        sameDayEventVisible = true;
                        addEventRow(event, R.id.same_day_event_table);
                        break;
                    case PERSON:
                        personVisible = true;
                        addEventRow(event, R.id.person_table);
                        break;
                    case NATIONAL_CALENDAR:
                        nationalVisible = true;
                        addEventRow(event, R.id.national_calendar_table);
                        break;
                    case MOON_CALENDAR:
                        moonVisible = true;
                        addEventRow(event, R.id.moon_calendar_table);
                        break;
                }
            }
        }

        // Runs from top to bottom, each call passing the next label and the section's position
        // (0..7). Each call relies on the visibility flags of the sections above it, which the
        // fill loop has already set.
        if(!personalVisible) hideSection(R.id.personal_calendar_label, R.id.divider_personal_calendar_top, R.id.divider_personal_calendar_bottom, R.id.holidays_label, 0);
        if(!holidaysVisible) hideSection(R.id.holidays_label, R.id.divider_holidays_top, R.id.divider_holidays_bottom, R.id.same_day_random_label, 1);
        if(!sameDayRandomVisible) hideSection(R.id.same_day_random_label, R.id.divider_same_day_random_top, R.id.divider_same_day_random_bottom, R.id.name_day_label, 2);
        if(!nameDayVisible) hideSection(R.id.name_day_label, R.id.divider_name_day_top, R.id.divider_name_day_bottom, R.id.same_day_event_label, 3);
        if(!sameDayEventVisible) hideSection(R.id.same_day_event_label, R.id.divider_same_day_event_top, R.id.divider_same_day_event_bottom, R.id.person_label, 4);
        if(!personVisible) hideSection(R.id.person_label, R.id.divider_person_top, R.id.divider_person_bottom, R.id.national_calendar_label, 5);
        if(!nationalVisible) hideSection(R.id.national_calendar_label, R.id.divider_national_calendar_top, R.id.divider_national_calendar_bottom, R.id.moon_calendar_label, 6);
        // The moon section has nothing below it. Its -1 label id is never read, because
        // hideSection returns early for position 7.
        if(!moonVisible) hideSection(R.id.moon_calendar_label, R.id.divider_moon_calendar_top, R.id.divider_moon_calendar_bottom, -1, 7);

        // Shown only when no event at all matched the date.
        if(emptyLayers) {
            Toast responseToast = Toast.makeText(this, "Не удалось загрузить информацию. " +
                    "Проверьте соединение с интернетом и повторите попытку", Toast.LENGTH_LONG);
            // A toast can have no view to return, so centering is applied only when a message view
            // is present.
            TextView text = responseToast.getView() == null ? null : responseToast.getView().findViewById(android.R.id.message);
            if (text != null) text.setGravity(Gravity.CENTER);
            responseToast.show();
        }

        Log.i("APPLOG", "MainMenu: dates for today updated");
    }

    public void editDate(View view){

        // The picker opens on the day currently held in calendar and reports the chosen day to
        // dateSetListener.
        DatePickerDialog picker =
                new DatePickerDialog(this, R.style.CalendarStyleMain, dateSetListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The negative button gets an empty label and EmptyDialogClickListener.
        picker.setButton(DialogInterface.BUTTON_NEGATIVE, "", new EmptyDialogClickListener());
        // The neutral button is labelled "Сегодня" and uses DismissClickListener.
        picker.setButton(DialogInterface.BUTTON_NEUTRAL, "Сегодня", new DismissClickListener());

        // The show listener receives the picker itself along with the activity.
        picker.setOnShowListener(new MainMenuDatePickerShowListener(this, picker));
        Window window = picker.getWindow();
        // The sliding animation is set only when the dialog has a window.
        if (window != null) window.getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        picker.show();
    }

    /**
     * Hides a section's label and both dividers, then hangs the next section's label below the
     * bottom divider of the nearest visible section above, or below date_under_toolbar if none is
     * visible. Example: hiding holidays (position 1) while personal is visible anchors the
     * same-day-random label to divider_personal_calendar_bottom.
     */
    public final void hideSection(int titleId, int topDivId, int bottomDivId, int nextTitleId, int type) {
        findViewById(titleId).setVisibility(View.INVISIBLE);
        findViewById(topDivId).setVisibility(View.INVISIBLE);
        findViewById(bottomDivId).setVisibility(View.INVISIBLE);

        // The last section has no following label to move.
        if(type==7) return;
        TextView bottomTitle = findViewById(nextTitleId);
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) bottomTitle.getLayoutParams();

        // The checks run from the top section down, and each needs the section to sit above the
        // hidden one (type > k). The last true check, the nearest visible section above, sets the
        // anchor.
        int relativeId = R.id.date_under_toolbar;
        if(personalVisible && (type>0)) relativeId = R.id.divider_personal_calendar_bottom;
        if(holidaysVisible && (type>1)) relativeId = R.id.divider_holidays_bottom;
        if(sameDayRandomVisible && (type>2)) relativeId = R.id.divider_same_day_random_bottom;
        if(nameDayVisible && (type>3)) relativeId = R.id.divider_name_day_bottom;
        if(sameDayEventVisible && (type>4)) relativeId = R.id.divider_same_day_event_bottom;
        if(personVisible && (type>5)) relativeId = R.id.divider_person_bottom;

        labelParams.addRule(RelativeLayout.BELOW, relativeId);
        bottomTitle.setLayoutParams(labelParams);
    }

    /**
     * Inner class, so it holds the activity that started it. The timer and onDestroy start it. It
     * saves bookmarks through SoapSync and then rewrites the pages_table and late_delete tables in
     * full from memory.
     */
    public class SaveDatabaseTask extends AsyncTask<Void,Void,Void> {

        @Override
        public Void doInBackground(Void... voids) {

            SoapSync.saveBookmarks();

            //Getting database
            Context appContext = MainMenu.this.getApplicationContext();
            LocalDatabaseHelper dBHelper = new LocalDatabaseHelper(appContext);
            SQLiteDatabase db = dBHelper.getWritableDatabase();

            //SAVING ALL PAGES DATA
            Log.i("APPLOG", "DB: all pages data save started...");
            //Cleaning old data
            db.execSQL(String.format("DELETE FROM %s;", "pages_table"));

            Calendar cal = Calendar.getInstance();
            // Events older than this point, now minus 30 days, may be skipped below.
            cal.add(Calendar.DATE, -1 * 30);

            for (int i=0; i<BillingManager.events.size(); i++){

                // A null entry ends the save, and any entries after it are not written.
                if(BillingManager.events.get(i)==null)
                    break;

                //Skipping pages older than 30 days unless bookmarked or personal
                CalendarEvent mEvent = BillingManager.events.get(i);
                // For events that are neither personal nor bookmarked, the check builds a date
                // from the event's day and month in the current year, at the current time of day.
                // An event whose day and month fall more than 30 days earlier in this year is
                // skipped, whatever its own year. One later in the year is kept.
                if(mEvent.type != CalendarEvent.EventType.PERSONAL_CALENDAR && !mEvent.isBookmarked){
                    Calendar startDate = Calendar.getInstance();
                    startDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(mEvent.date.substring(0, 2)));
                    startDate.set(Calendar.MONTH, Integer.parseInt(mEvent.date.substring(2, 4)) - 1);

                    if(startDate.before(cal)) continue;
                }

                try {
                    // The insert uses 14 bound parameters. Booleans are stored as the strings
                    // "true" and "false", and single quotes in the description are turned into
                    // double quotes. A failed insert is logged and the loop moves on to the next
                    // event.
                    db.execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)" +
                                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "pages_table",
                            "id", "title", "bookmark", "date", "unique_date", "image_url", "text", "type", "short_text", "unix_moontime", "before_christ",
                            "user_event_id", "death_date", "link_url"),
                            new Object[]{
                            String.valueOf(mEvent.id), String.valueOf(mEvent.title), mEvent.isBookmarked ? "true" : "false", String.valueOf(mEvent.date), mEvent.isFloating? "true" : "false",
                            String.valueOf(mEvent.imageUrl), mEvent.description.replace("'","\""), String.valueOf(mEvent.getTypeName()), String.valueOf(mEvent.shortText), String.valueOf(mEvent.moonTime), mEvent.beforeChrist ? "true" : "false",
                            String.valueOf(mEvent.userEventId), String.valueOf(mEvent.deathDate), String.valueOf(mEvent.pageUrl)});
                } catch (Exception e) {
                    StringUtils.logException(e, StringUtils.toBuilder("SAVE_DBMAIN_EXCEPTION:"), "APPLOG");
                }

                if(BillingManager.events.get(i)==null) break;
            }

            Log.i("APPLOG", "DB: all pages data saved");
            dBHelper.close();

            //SAVING DELETE LATER DATA
            appContext = MainMenu.this.getApplicationContext();
            // A second helper opens the database again for the deferred-deletion table after the
            // first was closed.
            dBHelper = new LocalDatabaseHelper(appContext);
            db = dBHelper.getWritableDatabase();

            Log.i("APPLOG", "DB: 'delete later' pages save started...");
            //Cleaning old data
            db.execSQL(String.format("DELETE FROM %s;", "late_delete"));

            try {
                // Writes one row per pending event, holding its id and its type title. The try
                // block surrounds the whole loop, so one failure logs and skips every row after
                // it.
                for (CalendarEvent mEvent : BillingManager.eventsToDelete) {

                    db.execSQL(String.format("INSERT INTO %s (%s, %s) VALUES ('%s', '%s')", "late_delete",
                            "late_delete_id",  "late_delete_type", mEvent.id, CalendarEvent.getTypeTitle(mEvent.type)));
                }
            } catch (Exception e) {
                StringUtils.logException(e, StringUtils.toBuilder("SAVE_DELETELATER_EXCEPTION:"), "APPLOG");
            }

            Log.i("APPLOG", "DB: 'delete later' pages saved");
            dBHelper.close();

            // There is no onPostExecute, so nothing runs on the UI thread once the save ends.
            return null;
        }

    }

}
