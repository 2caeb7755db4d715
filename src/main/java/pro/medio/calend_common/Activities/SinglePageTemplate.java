package pro.medio.calend_common.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import app.util.StringUtils;
import app.ui.util.ViewUtils;
import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.billing.CalendarEvent.EventType;

import static app.billing.CalendarEvent.EventType.PERSON;
import static app.billing.CalendarEvent.EventType.PERSONAL_CALENDAR;
import static app.billing.CalendarEvent.EventType.SAME_DAY_EVENT;
import static app.billing.CalendarEvent.EventType.SAME_DAY_RANDOM;

import java.io.InputStream;
import java.net.URL;

import pro.medio.calend_common.R;

/**
 * Shows one CalendarEvent passed as a serializable extra keyed by the CalendarEvent simple class
 * name. It binds it to the views, optionally shows a sticky banner, and offers copy and share from
 * buttons and a long-press context menu.
 */
public class SinglePageTemplate extends AppCompatActivity {
    public CalendarEvent event;
    public BannerAdView adView;
    /**
     * Stays -1 until the banner listener starts its retry round. Any value above -1 tells the
     * listener a round has already run.
     */
    public int currentBannerTry = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_page_template);

        Log.i("APPLOG", "SinglePageTemplate: single page activity started");
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);

        final Bundle extras = getIntent().getExtras();

        // Long-press on the root layout opens the menu built in onCreateContextMenu.
        registerForContextMenu(findViewById(R.id.template_single_page_layout));

        if (extras != null) {
            // The key must match the one editPersonalDate and the launching screens use. If the
            // extra is absent, event stays null and bindEventViews goes back.
            event = (CalendarEvent)extras.getSerializable(
                    CalendarEvent.class.getSimpleName());
            bindEventViews();
        }
        else {
            finish();
        }

        if (BillingManager.showAds && BillingManager.isNetworkAvailable(SinglePageTemplate.this))
        {
            adView = findViewById(R.id.sticky_banner_ad);
            adView.setBlockId("YOUR_STICKY_BANNER_BLOCK_ID");

            // Установка рекламного размера - в данном случае, фиксированного 320 на 100
            adView.setAdSize(AdSize.BANNER_320x100);

            // Universal Ad Request
            final AdRequest adRequest = new AdRequest.Builder().build();

            // Listener состояния баннера
            adView.setBannerAdEventListener(new StickyBannerListener(this, adRequest));

            adView.loadAd(adRequest);
        }
        else
        {
            Space space = findViewById(R.id.empty_space);
            // Integer division runs before the multiply. For example, dividerHeight 5 gives 5 / 2 *
            // 13 = 26 px of filler below the text when no banner is shown.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    BillingManager.dividerHeight / 2 * 13);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.BELOW, R.id.template_single_page_text);
            space.setLayoutParams(params);
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();

        // Looks the event up again in the shared list by id and type together, because another
        // screen may have replaced the object. If nothing matches, the current object is kept.
        for(CalendarEvent e : BillingManager.events)
            if (e.id == event.id && e.type == event.type)
            {
                event = e;
                break;
            }

        bindEventViews();
    }

    /*
     * Нажатие на иконку закладки - добавляет/убирает видимые и невидимые закладки
     */
    public void updateBookmark(final View view) {
        // The bookmark state decides the icon. A bookmarked event shows favorites_off_white and
        // leaves the late-delete list. An unbookmarked one shows favorites_on_white and joins it.
        final Button button = findViewById(R.id.bookmark_button);

        if (!event.isBookmarked) {
            // Добавляем закладку
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.favorites_off_white, 0, 0, 0);
            event.isBookmarked = true;
            BillingManager.removeLateDelete(event);
        }
        else {
            // Убираем закладку
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.favorites_on_white, 0, 0, 0);
            event.isBookmarked = false;
            BillingManager.addLateDelete(event);
        }

        // Copies the new flag onto the list's entry so other screens see it. The returned index is
        // used directly as the list position.
        final int index = BillingManager.indexOfEvent(event);
        BillingManager.events.get(index).isBookmarked = event.isBookmarked;
    }

    /**
     * Runs on create and again on every restart, so it must tolerate being applied to views it
     * already changed. A null event sends the user back instead of binding.
     */
    public final void bindEventViews() {
        if (event == null) {
            onBackPressed();
            return;
        }

        final TextView titleView = findViewById(R.id.template_single_page_title);
        final TextView dateView = findViewById(R.id.template_single_page_date);
        final TextView typeView = findViewById(R.id.template_single_page_type);
        final TextView textView = findViewById(R.id.template_single_page_text);
        final TextView uniqueDateView = findViewById(R.id.template_single_page_unique_date_text);
        final TextView shortText = findViewById(R.id.template_single_page_short_text);
        final TextView fullDateLabel = findViewById(R.id.template_single_page_full_date);

        titleView.setText(event.title);

        // Проверяем установку флага beforeChrist в текущем объекте событий
        // Если флаг включен, то добавляем пометку «до н. э.»
        String dvt = ViewUtils.formatRussianDate(event.date, false);
        if (event.beforeChrist)
            dvt = StringUtils.concat(dvt, " до н. э.");

        // Для персоны и события дня дописываем текст getAgeText
        if (event.type == PERSON || event.type == SAME_DAY_EVENT)
            dvt = StringUtils.toBuilder(dvt)
                    .append(ViewUtils.formatAgeTextFromToday(event.date, true)).toString();

        dateView.setText(dvt);
        typeView.setText(event.getTypeName());

        // description is rendered as HTML. LinkMovementMethod plus clickable and focusable make its
        // anchors open on tap.
        textView.setText(Html.fromHtml(event.description));
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        if (event.isFloating) {
            // The label's text from the layout is kept in its tag on the first bind, so a rebind
            // on restart appends the year to it once more instead of to the extended text.
            if (uniqueDateView.getTag() == null) uniqueDateView.setTag(uniqueDateView.getText().toString());
            final String labelText = (String) uniqueDateView.getTag();
            // Appends everything after the first four characters of date to the label's text.
            // The date must be at least four characters long, or substring throws.
            uniqueDateView.setText(new String(labelText + " "
                    + event.date.substring(4) + " года."));
        }
        else {
            // Убираем текст уникальной даты с экрана
            uniqueDateView.setActivated(false);
            uniqueDateView.setVisibility(View.INVISIBLE);

            // Ставим отступы, размер и цвет заголовка
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW,
                    findViewById(R.id.template_single_page_type).getId());
            // Margins are raw pixels taken from BillingManager counters. For example, a
            // dividerHeight of 4 puts the title 60 px below the type label.
            params.setMargins(BillingManager.marginHorizontal,
                    BillingManager.dividerHeight * 15, BillingManager.marginHorizontal, 0);

            // setTextSize interprets this value as sp.
            titleView.setTextSize(BillingManager.textSizeTitle);
            titleView.setTextColor(getResources().getColor(R.color.Black2));
            titleView.setLayoutParams(params);
        }

        if(event.shortText.length() > 0) {
            shortText.setText(event.shortText);

            String fullDateText = ViewUtils.formatRussianDate(event.date, false) + " — ";

            // A deathDate of all zeros, or one not exactly 8 characters long, counts as absent.
            // The label then reads "н. в." with an age computed from date alone. Otherwise the age
            // runs from deathDate to date.
            final boolean missingUniqueDate = event.deathDate.equals("00000000")
                    || event.deathDate.length() != 8;

            StringBuilder textBuilder = StringUtils.toBuilder(fullDateText
                    + (missingUniqueDate ? "н. в. "
                    : ViewUtils.formatRussianDate(event.deathDate, false)));

            if (missingUniqueDate)
                textBuilder = textBuilder.append(ViewUtils.formatAgeTextFromToday(event.date, false));
            else
                textBuilder = textBuilder.append(ViewUtils.formatAgeText(event.deathDate, event.date, false));

            fullDateLabel.setText(textBuilder.toString());
        }
        else {
            // Убираем элементы с экрана
            shortText.setActivated(false);
            shortText.setVisibility(View.INVISIBLE);

            fullDateLabel.setActivated(false);
            fullDateLabel.setVisibility(View.INVISIBLE);

            // Ставим отступы, размер и цвет основного текста
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW,
                    findViewById(R.id.template_single_page_image).getId());
            params.setMargins(BillingManager.marginHorizontal,
                    BillingManager.dividerHeight * 9, BillingManager.marginHorizontal, 0);

            textView.setTextSize(BillingManager.textSizeMain);
            textView.setTextColor(getResources().getColor(R.color.Black5));
            textView.setLayoutParams(params);
        }

        // Загружаем изображение персоны, если оно есть и доступна сеть
        if (event.type == PERSON && event.imageUrl.length() > 0 && BillingManager.isNetworkAvailable(SinglePageTemplate.this)) {
            final ImageView imageView = findViewById(R.id.template_single_page_image);
            new DownloadImageTask(imageView)
                    .execute(event.imageUrl);
        }
        else {
            // Если изображение не загружается - то меняем отступ, чтобы убрать пустое пространство
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The default top margin is marginHorizontal / 3 * 2 in integer math, so 10 gives 6 px.
            // Without short text it is replaced by marginHorizontal + dividerHeight.
            params.setMargins(BillingManager.marginHorizontal,
                    BillingManager.marginHorizontal / 3 * 2, BillingManager.marginHorizontal, 0);

            // Anchors the main text under the full-date label only when that label is visible;
            // otherwise it sits under the title.
            int idBelow = R.id.template_single_page_title;
            if(event.shortText.length() > 0)
                idBelow = R.id.template_single_page_full_date;
            else {
                params.setMargins(BillingManager.marginHorizontal,
                        BillingManager.marginHorizontal + BillingManager.dividerHeight,
                        BillingManager.marginHorizontal, 0);
            }
            params.addRule(RelativeLayout.BELOW, idBelow);
            textView.setLayoutParams(params);
        }

        // Включаем нужные кнопки
        if (event.type == EventType.PERSONAL_CALENDAR) {
            final Button button = findViewById(R.id.edit_personal_date);
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
        }

        // Находим и проверяем на закладку
        // Если событие в закладках, то меняем иконку кнопки закладки
        // и убираем событие из отложенного удаления
        if (event.isBookmarked) {
            ((Button)findViewById(R.id.bookmark_button))
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            R.drawable.favorites_off_white, 0, 0, 0);
            BillingManager.removeLateDelete(event);
        }

        // Финальные проверки и установки
        // Если дата меньше трех символов, то переносим заголовок под тулбар и убираем кнопки
        if (dvt.length() < 3) {
            // dvt here already includes any "до н. э." or age suffix, so only a bare date string
            // shorter than three characters moves the title and hides all three buttons.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(BillingManager.marginHorizontal,
                    BillingManager.marginTop * 2, BillingManager.marginHorizontal, 0);
            params.addRule(RelativeLayout.BELOW, R.id.toolbar_single_page_template);

            titleView.setLayoutParams(params);

            // Убираем кнопки
            findViewById(R.id.bookmark_button).setEnabled(false);
            findViewById(R.id.bookmark_button).setVisibility(View.INVISIBLE);

            findViewById(R.id.share_button).setEnabled(false);
            findViewById(R.id.share_button).setVisibility(View.INVISIBLE);

            findViewById(R.id.copy_text).setEnabled(false);
            findViewById(R.id.copy_text).setVisibility(View.INVISIBLE);
        }

        // Для лунного и личного календаря убираем кнопку закладки
        if (event.type == EventType.MOON_CALENDAR || event.type == PERSONAL_CALENDAR) {
            final Button button = findViewById(R.id.bookmark_button);
            button.setEnabled(false);
            button.setVisibility(View.INVISIBLE);
        }

        // Проверяем на лунный календарь
        // Убираем дату сверху
        // Доводим кнопку копировать текст до крайнего края
        // Перемещаем тип события наверх
        if (event.type == EventType.MOON_CALENDAR) {
            final float pixels = this.getResources().getDimension(R.dimen.IconSize);

            // The cast applies to pixels before the division, and integer math then runs. For
            // example, 56 px becomes 56 / 7 * 8 = 64 px, and 50 px becomes 7 * 8 = 56 px.
            final RelativeLayout.LayoutParams paramsCopyText = new RelativeLayout.LayoutParams(
                    (int)pixels / 7 * 8, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsCopyText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            paramsCopyText.setMargins(0
                    ,0
                    , (int)getResources().getDimension(R.dimen.ToolbarIconMargin)
                    ,0);
            findViewById(R.id.copy_text).setLayoutParams(paramsCopyText);

            dateView.setVisibility(View.INVISIBLE);

            // Edits the type label's existing params in place, so rules from the XML layout are
            // kept.
            final RelativeLayout.LayoutParams paramsEventType =
                    (RelativeLayout.LayoutParams)typeView.getLayoutParams();
            paramsEventType.addRule(RelativeLayout.BELOW,
                    R.id.toolbar_single_page_template);
            paramsEventType.setMargins(BillingManager.marginHorizontal,
                    BillingManager.dividerHeight * 15, BillingManager.marginHorizontal, 0);
            typeView.setLayoutParams(paramsEventType);
        }
        else if(event.type == PERSONAL_CALENDAR) {
            findViewById(R.id.share_button).setEnabled(false);
            findViewById(R.id.share_button).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only urls[0] is read. If decoding fails or an exception is thrown, the result is null, and
     * setImageBitmap(null) then shows no image.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        public ImageView imageView;

        public DownloadImageTask(final ImageView view) {
            imageView = view;
        }

        @Override
        public Bitmap doInBackground(final String... urls) {
            final String urlDisplay = urls[0];
            Bitmap picture = null;

            // Загружаем изображение по ссылке; поток закрывается после чтения
            try (final InputStream in = new URL(urlDisplay).openStream()) {
                picture = BitmapFactory.decodeStream(in);
            } catch (final Exception e) {
                final StringBuilder sb = StringUtils.toBuilder(
                        "EXCEPTION_IMAGE_DOWNLOAD:");
                Log.e("APPLOG", StringUtils.appendException(e, sb));
            }

            return picture;
        }

        @Override
        public void onPostExecute(final Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Builds the plain-text copy in this order: date with suffixes, then type name, then the
     * yearly note for user events, then a blank line, the title, the short text if any, and
     * finally the link text. Html.fromHtml followed by toString drops the markup.
     */
    public final void copyEvent() {
        if (event == null)
            return;

        String dvt = ViewUtils.formatRussianDate(event.date, false);

        if (event.beforeChrist)
            dvt = StringUtils.concat(dvt, " до н. э.");

        if (event.type == PERSON || event.type == SAME_DAY_EVENT)
            dvt = StringUtils.toBuilder(dvt)
                    .append(ViewUtils.formatAgeTextFromToday(event.date, true)).toString();

        dvt = StringUtils.appendText(dvt, "\n").append(event.getTypeName()).toString();

        if (event.isFloating) {
            StringBuilder info = StringUtils.toBuilder(
                    "\nДата этого события уникальна для каждого года. " +
                            "Указанная дата актуальна для ");
            info.append(event.date.substring(4)).append(" года.");

            dvt = StringUtils.toBuilder(dvt).append(new String(info.toString())).toString();
        }

        dvt = StringUtils.appendWithSeparator(
                StringUtils.appendText(dvt, "\n\n"), event.title, "\n");

        if (event.shortText.length() > 0)
            dvt = StringUtils.appendWithSeparator(
                    StringUtils.toBuilder(dvt), event.shortText, "\n");

        dvt = StringUtils.appendText(dvt, "\n").append(Html.fromHtml(event.description)).toString();

        final ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("label", dvt);

        clipboard.setPrimaryClip(clip);

        Toast.makeText(this,"Событие скопировано в буфер обмена!", Toast.LENGTH_LONG).show();
    }

    /**
     * pageUrl is the link that gets shared, so an empty pageUrl stops the share with a toast.
     * The result reads "<full date> — <type>: <title> — <pageUrl>".
     */
    public final void shareEvent() {
        String dvt;

        // Валидация
        if (event == null || event.pageUrl.length() == 0) {
            if (event.pageUrl.length() == 0)
                Toast.makeText(this, "Произошла ошибка при попытке поделиться событием! " +
                        "Обновите страницу и попробуйте ещё раз.", Toast.LENGTH_LONG).show();

            return;
        }

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        final EventType eventType = event.type;
        final boolean isPerson = eventType == SAME_DAY_EVENT || eventType == PERSON;
        dvt = ViewUtils.formatRussianDateFull(event.date, false, isPerson);

        // SAME_DAY_RANDOM events skip the type part and go straight to the title.
        if (event.type != SAME_DAY_RANDOM) {
            if (isPerson)
                dvt = StringUtils.concat(dvt, " ");

            dvt = StringUtils.appendText(dvt, "— ")
                    .append(event.getTypeName()).append(":").toString();
        }

        dvt = StringUtils.appendText(dvt, " ")
                .append(event.title).append(" — ").append(event.pageUrl).toString();

        sendIntent.putExtra(Intent.EXTRA_TEXT, dvt);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, null));
    }

    /*
     * При нажатии на кнопку - начинаем переход на экран редактирования данных события
     */
    public void editPersonalDate(final View view) {
        final Intent intent = new Intent(this, AddPersonalDate.class);
        // Uses the same extra key this activity reads. REORDER_TO_FRONT brings an existing
        // AddPersonalDate instance forward instead of stacking a new one.
        intent.putExtra(CalendarEvent.class.getSimpleName(), event);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void finish() {
        // The transition is set after super.finish so the slide-right exit replaces the default
        // one. It mirrors the slide-left entry set in onCreate.
        super.finish();

        // Плавная анимация переключения с текущего Activity обратно на главный
        overridePendingTransition(R.anim.anim_slide_in_right,
                R.anim.anim_slide_out_right);
    }

    public void goBackButton(final View view) {
        onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Ids 0 and 1 must match the order of the menu.add calls in onCreateContextMenu.
        if (id == 0) {
            copyEvent();
            return true;
        }
        else if (id == 1) {
            shareEvent();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        // With no event, no items are added, so no menu appears.
        if (event == null)
            return;

        menu.add(0, 0, 0, "Копировать событие");
        menu.add(0, 1, 0, "Поделиться событием");
    }

    public void copyText(final View view) {
        copyEvent();
    }

    public void sharePage(final View view) { shareEvent(); }
}
