/*
 * Checks, through the log of the app's MetricaService, that events arrive in order and carry the
 * identifiers from the startup. events() parses every message logged under that tag with a pattern
 * that captures the event type, name, device id and uuid, skipping messages that do not match.
 * indexOf returns the first event with a given type and name, or -1.
 */
package info.memoryleaks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import info.memoryleaks.app.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * lookingAt anchors only at the start, so text after the uuid is allowed; \w* lets the name be
     * empty, as for the startup and init events.
     */
    private static final Pattern EVENT = Pattern.compile("(\\w+) name=(\\w*) value=.* deviceId=(\\w*) uuid=(\\w*)");

    private static List<String[]> events() {
        List<String[]> result = new ArrayList<String[]>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MetricaService")) {
            Matcher m = EVENT.matcher(item.msg);
            if (m.lookingAt()) {
                result.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4)});
            }
        }
        return result;
    }

    private static int indexOf(List<String[]> events, String type, String name) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i)[0].equals(type) && events.get(i)[1].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void eventsReachTheServiceWithTheIdentifiersOfTheStartup() {
        // LAUNCH was reported at the app's start, before the service was bound
        MainActivity activity = AppHost.start();
        ((EditText) activity.findViewById(R.id.fragment_lot_list_new_element_text)).setText("Milk");
        activity.findViewById(R.id.fragment_lot_list_add_button).performClick();
        // Waiting for LOT_CREATE gives the reporter time to deliver everything queued before it.
        AppHost.waitFor(() -> indexOf(events(), "EVENT_TYPE_REGULAR", "LOT_CREATE") >= 0);

        List<String[]> events = events();
        int startup = indexOf(events, "EVENT_TYPE_STARTUP", "");
        int init = indexOf(events, "EVENT_TYPE_INIT_BACKGROUND", "");
        int launch = indexOf(events, "EVENT_TYPE_REGULAR", "LAUNCH");
        int lotCreate = indexOf(events, "EVENT_TYPE_REGULAR", "LOT_CREATE");
        assertTrue(startup >= 0);
        // An absent event has index -1, so with startup at 0 or more this chain also proves that
        // init, launch and lotCreate were all logged.
        assertTrue(startup < init && init < launch && launch < lotCreate);
        String[] created = events.get(lotCreate);
        assertFalse(created[2].isEmpty());
        assertFalse(created[3].isEmpty());
        // LAUNCH was queued before the service was bound, yet it carries the same device id and
        // uuid as the later LOT_CREATE.
        assertEquals(created[2], events.get(launch)[2]);
        assertEquals(created[3], events.get(launch)[3]);
    }
}
