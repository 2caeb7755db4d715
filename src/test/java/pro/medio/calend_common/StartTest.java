/*
 * Starting the app should land on MainMenu, with today's date in the Russian format in the toolbar
 * and at least one holiday row. A pages table left with only id and title columns must still let
 * the splash open MainMenu after 400 ms.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.database.LocalDatabaseHelper;
import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.MainActivity;
import pro.medio.calend_common.Activities.MainMenu;

public class StartTest extends ServerTestBase {

    @Test
    public void splashStartsMainMenuShowingToday() {
        MainMenu menu = startApp();
        TextView date = menu.findViewById(R.id.toolbar_date);
        assertEquals(ViewUtils.formatRussianDate(ViewUtils.getTodayDate(), true), date.getText().toString());
        assertTrue(((TableLayout) menu.findViewById(R.id.holidays_table)).getChildCount() > 0);
    }

    @Test
    public void storedPagesThatCannotBeReadStillLeaveTheSplash() {
        // A pages table without its newer columns, as an older version of the app left it.
        LocalDatabaseHelper helper = new LocalDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Any read of the dropped columns now fails, and the splash must get past that failure and
        // still move on.
        db.execSQL("DROP TABLE pages_table");
        db.execSQL("CREATE TABLE pages_table (id TEXT, title TEXT)");
        // Closing this helper releases its connection before the splash opens the database.
        helper.close();

        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(400);
        assertEquals(MainMenu.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
