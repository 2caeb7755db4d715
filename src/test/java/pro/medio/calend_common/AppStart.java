/*
 * Prints, rather than asserts, what MainMenu shows after the app starts against the events server.
 * Robolectric's log goes to standard output only during startup. Then the toolbar date, the text
 * under it, and each visible section's label and non-blank row texts are printed. SECTIONS pairs
 * every section's label view with its table, in print order.
 */
package pro.medio.calend_common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import pro.medio.calend_common.Activities.MainMenu;

/**
 * The start command (see README): runs the app as its host would, against the events server
 * stand-in on loopback, and prints what MainMenu shows. Run alone: mvn -B test -Dtest=AppStart
 */
public class AppStart extends ServerTestBase {

    private static final int[][] SECTIONS = {
            {R.id.personal_calendar_label, R.id.personal_calendar_table},
            {R.id.holidays_label, R.id.holidays_table},
            {R.id.same_day_random_label, R.id.same_day_random_table},
            {R.id.name_day_label, R.id.name_day_table},
            {R.id.same_day_event_label, R.id.same_day_event_table},
            {R.id.person_label, R.id.person_table},
            {R.id.national_calendar_label, R.id.national_calendar_table},
            {R.id.moon_calendar_label, R.id.moon_calendar_table}};

    @Test
    public void start() {
        // Startup log lines are streamed to standard output; the stream is set to null afterwards
        // so log output does not mix with the printout.
        ShadowLog.stream = System.out;
        MainMenu menu = startApp();
        ShadowLog.stream = null;

        System.out.println("=== MainMenu ===");
        System.out.println(text(menu.findViewById(R.id.toolbar_date)));
        System.out.println(text(menu.findViewById(R.id.date_under_toolbar)));
        for (int[] section : SECTIONS) {
            // A section whose label is not VISIBLE is skipped along with its table.
            if (menu.findViewById(section[0]).getVisibility() != View.VISIBLE) continue;
            System.out.println("\n[" + text(menu.findViewById(section[0])) + "]");
            TableLayout table = menu.findViewById(section[1]);
            for (int i = 0; i < table.getChildCount(); i++) {
                // A row whose collected text is blank after trimming is not printed.
                String row = text(table.getChildAt(i)).trim();
                if (!row.isEmpty()) System.out.println("  " + row);
            }
        }
    }

    /** The texts of a view and its children, joined by " | ". */
    private static String text(View view) {
        // A TextView ends the recursion with its own text. Button extends TextView, so button
        // labels are printed too.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                // Children with no text add nothing, and the separator goes only between non-empty
                // parts, so a label next to an empty view prints as the label alone.
                if (!part.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(part);
            }
        }
        return out.toString();
    }
}
