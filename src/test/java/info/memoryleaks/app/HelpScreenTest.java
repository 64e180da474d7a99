/*
 * Opens help from the action menu and steps through its hints, each shown as a ShowcaseView. It
 * checks that exactly one hint is visible at a time, that the first three offer the next button
 * and the fourth offers OK, and that no hint is left after OK.
 */
package info.memoryleaks.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;

import info.memoryleaks.app.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    /**
     * Depth-first: a visible ShowcaseView is added and its children are not searched, while any
     * other view group, including a hidden ShowcaseView if it is one, is searched child by child.
     */
    private static List<ShowcaseView> shownHints(View view, List<ShowcaseView> found) {
        if (view instanceof ShowcaseView && view.getVisibility() == View.VISIBLE) {
            found.add((ShowcaseView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownHints(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static Button shownButton(MainActivity activity) {
        List<ShowcaseView> hints = shownHints(activity.getWindow().getDecorView(), new ArrayList<ShowcaseView>());
        // Exactly one hint must be visible, so two shown at once fail the test just as none would.
        assertEquals(1, hints.size());
        // The button's id comes from the ShowcaseView library's own R class, not the app's.
        return hints.get(0).findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
    }

    @Test
    public void helpShowsTheHintsOneAfterAnother() {
        MainActivity activity = AppHost.start();
        shadowOf(activity).clickMenuItem(R.id.menu_main_activity_action_help);
        AppHost.settle();
        // Three clicks on next take the help from the first hint to the fourth, which offers OK.
        for (int hint = 0; hint < 3; hint++) {
            Button next = shownButton(activity);
            assertEquals(activity.getString(R.string.button_next), next.getText().toString());
            next.performClick();
            AppHost.settle();
        }
        Button ok = shownButton(activity);
        assertEquals(activity.getString(R.string.ok), ok.getText().toString());
        ok.performClick();
        AppHost.settle();
        assertEquals(0, shownHints(activity.getWindow().getDecorView(), new ArrayList<ShowcaseView>()).size());
    }
}
