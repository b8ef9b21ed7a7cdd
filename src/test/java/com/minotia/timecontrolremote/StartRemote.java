/*
 * Runs the real activity under Robolectric against the server named by the host property and
 * prints the status, the current session, activity.labels and each ranking row. Every round waits
 * for the io executor and runs the main looper before printing. It then sleeps two real seconds
 * and advances the looper clock by two seconds so that the next poll fires. This continues until
 * the seconds property, 30 by default, is reached.
 */
package com.minotia.timecontrolremote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric against the server in the "host" property and prints what the screen shows
 * after each 2 s poll, for "seconds" real seconds: mvn -q test -Dtest=StartRemote -Dhost=127.0.0.1:8088
 */
@RunWith(RobolectricTestRunner.class)
public class StartRemote {
    @Test public void run() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("host", System.getProperty("host", "127.0.0.1:8088")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop prints at 0, 2, … 30 seconds, which is 16 rounds with the default, and exits
        // through the break.
        for (int second = 0; ; second += 2) {
            activity.io.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle();
            System.out.println("\n" + activity.status.getText() + "\n" + activity.current.getText() + "\n" + activity.labels);
            // Row 0 is skipped, so only the rows from index 1 onward are printed.
            for (int i = 1; i < activity.rankingTable.getChildCount(); i++) System.out.println(line(activity.rankingTable.getChildAt(i)));
            if (second >= Integer.getInteger("seconds", 30)) break;
            // The sleep paces requests against the real server, while idleFor moves Robolectric's
            // clock so that the scheduled poll runs.
            Thread.sleep(2000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    static String line(View view) {
        // A view that is not a group, such as the waiting placeholder, is printed as its own text;
        // a row's cells are joined by two spaces with the trailing spaces trimmed.
        if (!(view instanceof ViewGroup row)) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) text.append(((TextView) row.getChildAt(i)).getText()).append("  ");
        return text.toString().trim();
    }
}
