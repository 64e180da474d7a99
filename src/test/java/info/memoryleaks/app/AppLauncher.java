/*
 * Runs as a JUnit test only to give the app a host. It starts a SyncServer on a free port and
 * starts the app through AppHost. It opens the sliding menu to print each list's name, then closes
 * it to print each lot's text and measure, and draws the window's decor view into a bitmap. NATIVE
 * graphics mode makes that drawing produce real pixels for the PNG. The server is stopped in
 * finally, even if a step throws.
 */
package info.memoryleaks.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.memoryleaks.app.activities.MainActivity;
import info.memoryleaks.syncserver.SyncServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, with the sync server stand-in on a free loopback port,
 * prints what the screen shows and writes its picture to target/screen.png. Not one of the tests:
 * run it with mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        SyncServer server = SyncServer.start(0);
        try {
            AppHost.setServerUri(server.getUri());
            MainActivity activity = AppHost.start();
            System.out.println("sync server stand-in: " + server.getUri());
            System.out.println("title: " + activity.getActionBar().getTitle());
            activity.getSlidingMenu().showMenu();
            // The menu is shown and settled before its rows are read, so they exist by then.
            AppHost.settle();
            ListView lists = activity.findViewById(R.id.fragment_menu_lotlist_list);
            // Only rows attached as children of the ListView are printed, not every list the app
            // holds.
            for (int i = 0; i < lists.getChildCount(); i++) {
                System.out.println("menu list: " + text(lists.getChildAt(i), R.id.view_lotlist_text));
            }
            activity.getSlidingMenu().showContent();
            AppHost.settle();
            ListView lots = activity.findViewById(R.id.fragment_lot_list_lots_swipable);
            for (int i = 0; i < lots.getChildCount(); i++) {
                View row = lots.getChildAt(i);
                System.out.println("lot: " + text(row, R.id.view_lot_text) + " | "
                        + text(row, R.id.view_lot_text_measurment));
            }
            View root = activity.getWindow().getDecorView();
            // The size is the decor view's laid-out size; createBitmap throws if either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory of the test run.
            File file = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Assumes the view with this id inside the row is a TextView; any other view fails the cast.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
