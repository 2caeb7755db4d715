package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.MainMenu;

public class StartTest extends ServerTestBase {

    @Test
    public void splashStartsMainMenuShowingToday() {
        MainMenu menu = startApp();
        TextView date = menu.findViewById(R.id.toolbar_date);
        assertEquals(ViewUtils.formatRussianDate(ViewUtils.getTodayDate(), true), date.getText().toString());
        assertTrue(((TableLayout) menu.findViewById(R.id.holidays_table)).getChildCount() > 0);
    }
}
