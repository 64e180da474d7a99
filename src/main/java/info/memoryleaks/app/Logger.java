/*
 * Static front end for AppMetrica that reports errors, named usage events and activity
 * resume/pause. init must run first. It reads the API key from a string resource, turns off
 * location tracking and reports a LAUNCH event. The e overloads forward to logException, and debug
 * discards its input.
 */
package info.memoryleaks.app;

import android.app.Activity;
import android.content.Context;

import com.yandex.metrica.YandexMetrica;

public class Logger{

    public static void init(Context context)
    {
        // Initializing the AppMetrica SDK.
        YandexMetrica.initialize(context, context.getString(R.string.YandexMetrikaID));
        // Disabling of sending geografic location.
        YandexMetrica.setTrackLocationEnabled(false);
        // The launch event is sent only after the SDK has been initialized just above.
        Logger.event(Events.LAUNCH);
    }

    private static final String TAG = Logger.class.getName();

    /**
     * Empty body, so every debug call is a no-op.
     */
    public static void debug(String tag, String event)
    {
    }

    /**
     * Each constant is reported under its own name through toString, so renaming a constant
     * changes the event name sent.
     */
    public static enum Events {
        LAUNCH,
        LOT_CREATE,
        LOT_UPDATE,
        LOT_DELETE,
        LOTS_BOUGHT,
        LIST_CREATE,
        LIST_REMOVE
    }

    public static void logException(String tag, String message, Throwable throwable)
    {
        YandexMetrica.reportError(tag + " with " + message, throwable);
    }

    /**
     * The throwable must be non-null. If it has no message, string concatenation puts "null" into
     * the reported text.
     */
    public static void logException(String tag, Throwable throwable)
    {
        logException(tag, throwable.getMessage(), throwable);
    }

    public static void e(String tag, String message, Throwable throwable)
    {
        logException(tag, message, throwable);
    }

    public static void e(String tag, Throwable throwable)
    {
        logException(tag, throwable);
    }

    public static void event(Events e)
    {
        String event = e.toString();
        YandexMetrica.reportEvent(event);
    }

    /**
     * Forwards the activity's resume to the SDK; it should be paired with onPauseActivity in the
     * same activity.
     */
    public static void onResumeActivity(Activity activity)
    {
        YandexMetrica.onResumeActivity(activity);
    }

    public static void onPauseActivity(Activity activity)
    {
        YandexMetrica.onPauseActivity(activity);
    }




}
