/*
 * Checks that each screen opens from the control that starts it in the app: drawer items from the
 * main menu, the event page from a table row, the date form from the personal calendar, and the
 * terms from settings. Each handler is called directly and the expected activity class is passed
 * to the base class's open helper. Then one view of the result is checked. Dialogs are found
 * through Robolectric's latest-dialog shadows.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.LoadingDialog;
import pro.medio.calend_common.Activities.AddPersonalDate;
import pro.medio.calend_common.Activities.FavoritesPage;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.MenuPageTemplate;
import pro.medio.calend_common.Activities.PersonalCalendar;
import pro.medio.calend_common.Activities.SettingsPage;
import pro.medio.calend_common.Activities.SinglePageTemplate;
import pro.medio.calend_common.Activities.SyncPage;

/** Every screen opens from its real caller, with its layout. */
public class ScreensTest extends ServerTestBase {

    @Test
    public void everyDrawerItemOpensItsScreen() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Menu items = ((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu();
        // A LinkedHashMap keeps insertion order, so items are selected in a fixed order; all six
        // category items open MenuPageTemplate.
        Map<Integer, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put(R.id.bookmarks, FavoritesPage.class);
        screens.put(R.id.personal_calendar, PersonalCalendar.class);
        screens.put(R.id.settings, SettingsPage.class);
        screens.put(R.id.sync_page, SyncPage.class);
        int[] categories = {R.id.holidays, R.id.moon_calendar, R.id.name_day, R.id.national_calendar,
                R.id.today_born, R.id.today_happened};
        for (int id : categories) screens.put(id, MenuPageTemplate.class);

        for (Map.Entry<Integer, Class<? extends Activity>> item : screens.entrySet()) {
            menu.onNavigationItemSelected(items.findItem(item.getKey()));
            // Each selection must start the expected activity class, and a non-empty content view
            // shows its layout was set.
            Activity screen = open(menu, item.getValue());
            assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
        }

        // Billing answers "unavailable" here: buying PRO only explains why, and opens nothing.
        menu.onNavigationItemSelected(items.findItem(R.id.buy_pro));
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Похоже"));
    }

    @Test
    public void aRowOpensItsEventPage() {
        MainMenu menu = startApp();
        TableRow row = (TableRow) ((TableLayout) menu.findViewById(R.id.holidays_table)).getChildAt(0);
        TextView title = (TextView) row.getChildAt(0);
        // Clicking the first holiday's title must open an event page showing that same title.
        title.performClick();

        SinglePageTemplate page = open(menu, SinglePageTemplate.class);
        assertEquals(title.getText().toString(),
                ((TextView) page.findViewById(R.id.template_single_page_title)).getText().toString());
    }

    @Test
    public void personalCalendarOpensTheNewDateFormWithItsYearlessPicker() {
        PersonalCalendar calendar = Robolectric.buildActivity(PersonalCalendar.class).setup().get();
        calendar.addPersonalDate(null);
        AddPersonalDate form = open(calendar, AddPersonalDate.class);

        form.chooseDate(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The platform DatePicker's year field is looked up by its android resource name and must
        // be hidden, which makes the picker yearless.
        int yearId = form.getResources().getIdentifier("year", "id", "android");
        assertEquals(View.GONE, picker.getDatePicker().findViewById(yearId).getVisibility());
    }

    @Test
    public void settingsOpenTheTermsOfUse() {
        SettingsPage settings = Robolectric.buildActivity(SettingsPage.class).setup().get();
        settings.findViewById(R.id.terms_of_use).performClick();
        // The terms control opens the generic single-page template, whose title holds the
        // agreement's heading.
        SinglePageTemplate terms = open(settings, SinglePageTemplate.class);
        String title = ((TextView) terms.findViewById(R.id.template_single_page_title)).getText().toString();
        assertTrue(title.startsWith("ПОЛЬЗОВАТЕЛЬСКОЕ СОГЛАШЕНИЕ"));
    }

    @Test
    public void mainMenuDatePickerAndLoadingDialogShow() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.editDate(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The picker opens on the day of month held in the menu's calendar field.
        assertEquals(menu.calendar.get(java.util.Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());

        // LoadingDialog shows as an AlertDialog, so it is found through the latest-alert shadow.
        new LoadingDialog(menu).showDialog();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading.isShowing());
    }
}
