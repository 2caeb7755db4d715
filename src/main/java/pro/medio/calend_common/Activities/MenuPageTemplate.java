/*
 * Shows a table of calendar events of one type, grouped under date headers, with a bookmark button
 * on each event row. onCreate reads the page type from the intent, hides the action buttons, shows
 * a loading dialog when the network is up and posts HideLoadingTask, then wires up swipe refresh
 * and scroll-end listeners. loadEvents resets the table and its row state, sets the toolbar title
 * and fetches today's events from SoapSync. If that yields nothing, it uses saved BillingManager
 * events of the same type that are still ahead in the year, then calls addEventRow for each event.
 * addEventRow carries state between calls in the fields below, and onRestart re-reads each event's
 * bookmark flag through eventButtons.
 */
package pro.medio.calend_common.Activities;

import android.graphics.Typeface;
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

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.actions.FavoriteToggleListener;
import app.actions.HideLoadingTask;
import app.actions.MenuRefreshListener;
import app.actions.OpenEventClickListener;
import app.actions.ScrollEndListener;
import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.billing.LoadingDialog;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

import pro.medio.calend_common.R;

/**
 * Активность, выводящая список событий выбранного типа
 */
public class MenuPageTemplate extends AppCompatActivity {

    // Текущий список событий
    public ArrayList<CalendarEvent> events = new ArrayList<>();
    // Таблица для событий
    public TableLayout table;
    // Тип запрошенной страницы
    public String pageType;
    // Пары (событие, кнопка), позволяет синхронизировать состояние кнопки закладки
    public ArrayList<Pair<CalendarEvent, Button>> eventButtons = new ArrayList<>();
    /**
     * Key of the last header written, compared by its first four characters only. The initial
     * "00000000" makes the first event open a header unless its own date also starts with "0000".
     */
    public String lastDateKey = "00000000";
    /**
     * True once a row exists under the current header, so the next event row is preceded by a
     * divider; every new header sets it back to false.
     */
    public boolean hasContent = false;
    /**
     * Stays false until the first header is added; after that, each further header is preceded by
     * an extra divider that separates date sections.
     */
    public boolean hasDateSection = false;
    // Количество событий лунного календаря за текущую дату
    public int sameDayCount = 0;
    /**
     * Position of the current event among the current date's moon-calendar rows; it picks the
     * "До", "С … до" or "После" label and is reset to 0 at each header.
     */
    public int dayIndex = 0;
    /**
     * End time shown in the middle moon row; it is overwritten only when a date has a third moon
     * event, otherwise the previous value stays.
     */
    public String middleRowEndTime = "";

    /**
     * Создание активности
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_page_template);

        Log.i("APPLOG", "MenuPageTemplate: menu page activity started");
        // Установка анимации перехода на активность
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        // Сохранение входных данных активности
        Bundle extras = getIntent().getExtras();
        // Without extras, setup stops here, leaving pageType, table and the refresh and scroll
        // listeners unset.
        if (extras == null) return;
        // pageType serves both as the key parsed into an EventType and as the toolbar title for
        // types the switch in loadEvents does not rename.
        pageType = extras.get("type").toString();

        table = findViewById(R.id.menu_page_template_table);

        // Блокировка кнопок действий
        Button bookmarkButton = findViewById(R.id.bookmark_button);
        bookmarkButton.setActivated(false);
        bookmarkButton.setVisibility(View.INVISIBLE);
        Button copyButton = findViewById(R.id.copy_text);
        copyButton.setActivated(false);
        copyButton.setVisibility(View.INVISIBLE);
        Button shareButton = findViewById(R.id.share_button);
        shareButton.setActivated(false);
        shareButton.setVisibility(View.INVISIBLE);

        // Вывод надписи открытия окна
        int delay = 0;
        LoadingDialog loadingDialog = new LoadingDialog(this);
        // When the network is available, the dialog shows and the hide task runs after 300 ms;
        // otherwise the task is posted with a 0 ms delay and the dialog is never shown.
        if (BillingManager.isNetworkAvailable(this)) {
            delay = 300;
            loadingDialog.showDialog();
            findViewById(R.id.loading_info).setVisibility(View.INVISIBLE);
        }
        new Handler().postDelayed(new HideLoadingTask(this, loadingDialog), delay);

        // Обработчик для свайп-обновления
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_menu_page_template);
        swipeRefreshLayout.setColorSchemeColors(getColor(R.color.BackgroundOrange));
        // The refresh listener receives the layout and the dialog, so it can end the refresh
        // indicator and reuse the same dialog.
        swipeRefreshLayout.setOnRefreshListener(new MenuRefreshListener(this, swipeRefreshLayout, loadingDialog));

        // Настройка прокрутки
        NestedScrollView nestedScrollView = findViewById(R.id.menu_page_template_scroll_view);
        CalendarEvent.EventType type = CalendarEvent.parseType(pageType);
        // The scroll-end listener is attached only when the layout has the scroll view and the
        // page type is not the personal calendar.
        if (nestedScrollView != null && type != CalendarEvent.EventType.PERSONAL_CALENDAR)
            nestedScrollView.setOnScrollChangeListener(new ScrollEndListener(this, type));
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Обновление отображения кнопок закладок на списке событий
        for (Pair<CalendarEvent, Button> pair : eventButtons) {
            // Takes isBookmarked from the event object itself, so icons follow any change made to
            // these events while this activity was stopped.
            boolean isBookmarked = pair.first.isBookmarked;
            pair.second.setCompoundDrawablesRelativeWithIntrinsicBounds(isBookmarked ? R.drawable.favorites_on : R.drawable.favorites_off, 0, 0, 0);
        }
    }

    /**
     * Создание строки для одного события
     *
     * @param event
     */
    public final void addEventRow(final CalendarEvent event) {
        // Only the first four characters are compared; loadEvents reads these as the day and
        // month. For example, "0503…" followed by another "0503…" shares one header, while "0603…"
        // opens a new one. Events must therefore arrive grouped by day.
        if (!event.date.substring(0, 4).equals(lastDateKey.substring(0, 4))) {
            hasContent = false;
            TextView dateHeaderLabel = new TextView(this);
            dateHeaderLabel.setTextColor(getColor(R.color.BackgroundOrange));
            dateHeaderLabel.setTextSize(BillingManager.textSizeGroupTitle);
            dateHeaderLabel.setText(ViewUtils.formatRussianDateFull(event.date, false, false));
            TableRow.LayoutParams dateHeaderParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            int topMargin = (int) getResources().getDimension(R.dimen.MainMenuTitleMargin);
            int bottomMargin = (int) getResources().getDimension(R.dimen.DividerMargin);
            dateHeaderParams.setMargins(0, topMargin, 0, bottomMargin);

            // Текущая дата
            lastDateKey = event.date;
            dayIndex = 0;

            sameDayCount = 0;
            // Counts this date's moon-calendar events among all loaded events. A moon event with
            // moonTime 0 forces sameDayCount to 1 and stops the count, so the date gets the
            // single "Весь день" layout.
            for (CalendarEvent eve : events) {
                // The count scans the whole events field, not just the rows added so far, so it
                // already knows how many moon rows this date will get before the first one is
                // drawn.
                if (eve.date.equals(lastDateKey) && eve.type == CalendarEvent.EventType.MOON_CALENDAR) {
                    if (eve.moonTime == 0) {
                        sameDayCount = 1;
                        break;
                    } else {
                        sameDayCount++;
                        // The third moon event's formatDate text from index 9 is the end time of
                        // the middle "С … до …" row.
                        if (sameDayCount == 3) middleRowEndTime = CalendarEvent.formatDate(eve.moonTime).substring(9);
                    }
                }
            }

            // Создание строки с лейблом внутри
            TableRow dateHeaderRow = new TableRow(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            dateHeaderRow.setLayoutParams(params);
            dateHeaderRow.addView(dateHeaderLabel, dateHeaderParams);
            TableRow.LayoutParams dividerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, BillingManager.dividerHeight);
            // No divider goes above the very first header; every later header gets one before it.
            if (hasDateSection) {
                View divider = new View(this);
                divider.setBackgroundColor(getResources().getColor(R.color.DividerColor));
                table.addView(divider, dividerParams);
            } else hasDateSection = true;
            table.addView(dateHeaderRow);
            View divider = new View(this);
            divider.setBackgroundColor(getResources().getColor(R.color.DividerColor));
            dividerParams.setMargins(0, 0, 0, 0);
            table.addView(divider, dividerParams);
        }

        int margin = (int) getResources().getDimension(R.dimen.DividerMargin);
        TableRow row = new TableRow(this);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // The divider goes straight into the table before the row is built, so it separates this
        // event from the previous one in the same section.
        if (hasContent) {
            View divider = new View(this);
            int dividerHeight = BillingManager.dividerHeight;
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, dividerHeight, 1.0f);
            divider.setBackgroundColor(getResources().getColor(R.color.DividerColor));
            table.addView(divider, params);
        }

        // These three types get an extra label row above the title; afterwards row is replaced, so
        // the title and button go into a fresh row.
        if (event.type == CalendarEvent.EventType.PERSON
                || event.type == CalendarEvent.EventType.SAME_DAY_EVENT
                || event.type == CalendarEvent.EventType.MOON_CALENDAR) {
            TextView textView = new TextView(this);
            String text;
            if (event.type == CalendarEvent.EventType.MOON_CALENDAR) {
                Log.i("APPLOG", "namepage:" + event.title + " | unix time:" + event.moonTime);
                // With sameDayCount 1, the date's first moon event adds no row of its own and only
                // advances dayIndex; later ones read "Весь день".
                if (sameDayCount == 1 && dayIndex == 0) {
                    dayIndex++;
                    return;
                } else if (sameDayCount == 1) {
                    text = "Весь день";
                } else if (sameDayCount == 2) {
                    text = "После " + CalendarEvent.formatDate(event.moonTime).substring(9) + " МСК";
                    if (dayIndex % 2 == 0) {
                        text = "До " + CalendarEvent.formatDate(event.moonTime).substring(9) + " МСК";
                    }
                    dayIndex++;
                } else if (dayIndex % 3 == 0) {
                    text = "До " + CalendarEvent.formatDate(event.moonTime).substring(9);
                    text += " МСК";
                    dayIndex++;
                } else if (dayIndex % 3 == 1) {
                    text = "С " + CalendarEvent.formatDate(event.moonTime).substring(9);
                    text += " до " + middleRowEndTime;
                    text += " МСК";
                    dayIndex++;
                } else {
                    text = "После " + CalendarEvent.formatDate(event.moonTime).substring(9);
                    text += " МСК";
                    dayIndex++;
                }
            } else {
                // Person and same-day events are labelled with their formatted date, plus the era
                // suffix when beforeChrist is set.
                text = ViewUtils.formatRussianDate(event.date, false);
                if (event.beforeChrist) text += " до н. э.";
            }

            textView.setText(text);
            textView.setTextSize(BillingManager.textSizeMain);
            textView.setTextColor(getResources().getColor(R.color.Grey));
            // Weight 100000 against the button's 0.000001 gives almost all spare width to the
            // text, while the button keeps its fixed IconSizeLayer width.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100000.0f);
            layoutParams.setMargins(0, margin, 0, 0);
            textView.setLayoutParams(layoutParams);
            row.addView(textView);
            TableLayout.LayoutParams personParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            table.addView(row, personParams);
            row = new TableRow(this);
        }

        TextView textView = new TextView(this);
        textView.setText(event.title);
        textView.setTextSize(BillingManager.textSizeTitle);
        textView.setLineSpacing(0.0f, 1.2f);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100000.0f);
        // Person titles get no margin, because their label row above already has a top margin.
        // Same-day and moon titles get a bottom margin only, and all other types get both top and
        // bottom margins.
        if (event.type == CalendarEvent.EventType.PERSON ||
                event.type == CalendarEvent.EventType.SAME_DAY_EVENT ||
                event.type == CalendarEvent.EventType.MOON_CALENDAR) {
            if (event.type != CalendarEvent.EventType.PERSON)
                layoutParams.setMargins(0, 0, 0, margin);
        } else {
            layoutParams.setMargins(0, margin, 0, margin);
        }

        textView.setLayoutParams(layoutParams);
        // Padding is in raw pixels, not dimension resources.
        textView.setPadding(0, 10, 25, 20);
        row.addView(textView);

        // Обработчик открытия событий
        textView.setOnClickListener(new OpenEventClickListener(this, event));

        // Кнопка закладки
        Button favoritesButton = new Button(this);
        favoritesButton.setId(View.generateViewId());
        // Text size 0 leaves only the start-side drawable visible, so the button shows just the
        // bookmark icon.
        favoritesButton.setTextSize(0.0f);
        favoritesButton.setBackground(null);
        favoritesButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        favoritesButton.setCompoundDrawablesRelativeWithIntrinsicBounds(event.isBookmarked ? R.drawable.favorites_on : R.drawable.favorites_off, 0, 0, 0);
        TableRow.LayoutParams buttonParams = new TableRow.LayoutParams((int) getResources().getDimension(R.dimen.IconSizeLayer), TableRow.LayoutParams.MATCH_PARENT, 0.000001f);
        favoritesButton.setLayoutParams(buttonParams);
        row.addView(favoritesButton);
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        table.addView(row, rowParams);
        // The short-text row goes right under the title row, bold and in hint size, with its right
        // edge inset by IconSize plus 5 pixels.
        if (event.shortText.length() > 0) {
            TextView shortTextView = new TextView(this);
            shortTextView.setTextColor(getColor(R.color.BackgroundDarkGrey));
            shortTextView.setTextSize(BillingManager.textSizeHint);
            shortTextView.setText(event.shortText);
            shortTextView.setTypeface(shortTextView.getTypeface(), Typeface.BOLD);
            TableRow shortTextRow = new TableRow(this);
            shortTextRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            TableRow.LayoutParams shortTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100000.0f);
            shortTextParams.setMargins(0, 0, 0, margin);
            int rightPadding = (int) getResources().getDimension(R.dimen.IconSize);
            shortTextRow.setPadding(0, 0, rightPadding + 5, 0);
            shortTextRow.addView(shortTextView, shortTextParams);
            table.addView(shortTextRow);
        }

        favoritesButton.setOnClickListener(new FavoriteToggleListener(event, favoritesButton));
        // Registered so that onRestart can refresh this icon; loadEvents clears the list before
        // rebuilding.
        eventButtons.add(new Pair<>(event, favoritesButton));
        hasContent = true;
        // For moon and personal-calendar events, the button is still added to the row and to
        // eventButtons but is disabled and invisible, so the column keeps its width.
        if (event.type == CalendarEvent.EventType.MOON_CALENDAR ||
                event.type == CalendarEvent.EventType.PERSONAL_CALENDAR) {
            favoritesButton.setEnabled(false);
            favoritesButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Загрузка событий для выбранной страницы
     */
    public final void loadEvents() {
        // Clears the table and its row state first, so a swipe refresh rebuilds it instead of
        // appending to it.
        table.removeAllViews();
        // sameDayCount and dayIndex are not reset here because every first header resets them;
        // middleRowEndTime is only overwritten by a third moon event.
        lastDateKey = "00000000";
        hasContent = false;
        hasDateSection = false;
        eventButtons.clear();

        // Блокировка кнопок действий
        Button bookmarkButton = findViewById(R.id.bookmark_button);
        bookmarkButton.setActivated(false);
        bookmarkButton.setVisibility(View.INVISIBLE);
        Button copyButton = findViewById(R.id.copy_text);
        copyButton.setActivated(false);
        copyButton.setVisibility(View.INVISIBLE);
        Button shareButton = findViewById(R.id.share_button);
        shareButton.setActivated(false);
        shareButton.setVisibility(View.INVISIBLE);

        // Установка текста заголовка
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        String title;
        // Four page types map to plural or descriptive titles; any other type string is shown as
        // it is.
        switch (pageType) {
            case "Праздник":
                title = "Праздники";
                break;
            case "День рождения":
                title = "В этот день родились";
                break;
            case "Исторические события":
                title = "В этот день произошло";
                break;
            case "Этот день в народном календаре":
                title = "Народный календарь";
                break;
            default:
                title = pageType;
                break;
        }
        toolbarTitle.setText(title);

        // This empties the previous list. For non-personal types the field is then replaced by the
        // list SoapSync returns, while personal calendars keep the empty list and fall through to
        // the saved events.
        events.clear();

        CalendarEvent.EventType type = CalendarEvent.parseType(pageType);
        if (type != CalendarEvent.EventType.PERSONAL_CALENDAR) {
            events = SoapSync.loadEventsForDate(type, ViewUtils.getTodayDate());
        }

        // Fallback when the server gives nothing: saved events whose type name equals pageType are
        // collected from BillingManager.events.
        if (events.isEmpty()) {
            Calendar calendar;
            Calendar currentCalendar;
            for (int i = 0; i < BillingManager.events.size(); i++) {
                // Если сохранённое событие относится к выбранному типу
                if (BillingManager.events.get(i).getTypeName().equals(pageType)) {
                    // Создание объектов календаря для сравнения дат
                    currentCalendar = Calendar.getInstance();
                    // Only the day and month are set (Calendar months are zero-based, hence the
                    // -1), so the year and time of day stay at now. If today is March 5, a saved
                    // "0603…" is later and kept, while "0403…" is dropped.
                    calendar = Calendar.getInstance();

                    // Получение даты из сохранения и установка в calendar
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(BillingManager.events.get(i).date.substring(0, 2)));
                    calendar.set(Calendar.MONTH, Integer.parseInt(BillingManager.events.get(i).date.substring(2, 4)) - 1);

                    // Если еще не настало
                    if (currentCalendar.before(calendar)) {
                        events.add(BillingManager.events.get(i));
                    }
                }
            }
        } else {
            // Events fetched from the server are upserted into BillingManager storage, which the
            // fallback branch reads on a later load.
            for (CalendarEvent event : events) {
                BillingManager.upsertEvent(event);
            }
        }

        // Добавление всех событий в таблицу
        for (CalendarEvent event : events) {
            addEventRow(event);
        }

        // With no events from either source, the loading label is hidden and a single error row is
        // put in the table.
        if (events.isEmpty()) {
            // Убираем загрузку
            findViewById(R.id.loading_info).setVisibility(View.INVISIBLE);

            // Создание элемента с ошибкой
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            // The same params object is applied to the text, to its row and to the table entry.
            params.setMargins(15, 0, 0, 0);
            TextView errorText = new TextView(this);
            String text = "Не удалось загрузить информацию. Проверьте соединение с интернетом и повторите попытку";
            errorText.setText(text);
            errorText.setTextSize(BillingManager.textSizeMain);
            errorText.setTextColor(getResources().getColor(R.color.Black2));
            errorText.setGravity(Gravity.CENTER);
            errorText.setLayoutParams(params);

            // Добавление ошибки на страницу
            TableRow errorTextRow = new TableRow(this);
            errorTextRow.setLayoutParams(params);
            errorTextRow.addView(errorText);
            table.addView(errorTextRow, params);
        } else {
            // Выводим загрузку
            findViewById(R.id.loading_info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Вернуть анимацию на место
     */
    @Override
    public void finish() {
        super.finish();
        // This plays the right-slide pair, reversing the left-slide transition set in onCreate.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * Возврат на предыдущую страницу
     *
     * @param view
     */
    public void goBackButton(View view) {
        // It has the single View-parameter signature that an android:onClick layout attribute
        // requires, and simply delegates to onBackPressed.
        onBackPressed();
    }

}
