package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.MainActivity;
import pro.medio.calend_common.Activities.MainMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsMainMenuShowingToday() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());

        MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
        TextView date = menu.findViewById(R.id.toolbar_date);
        assertEquals(ViewUtils.formatRussianDate(ViewUtils.getTodayDate(), true), date.getText().toString());
    }
}
