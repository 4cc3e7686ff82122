/*
 * Runs the real activity under Robolectric and keeps it alive, idling the main looper every 20 ms
 * so that work posted to the UI thread keeps running.
 */
package cn.welnolix.hand;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as its host would: mvn test -Dtest=Launcher, until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws InterruptedException {
        // Makes sure the app data directory exists on the host before the activity starts.
        new File("/data/data/cn.welnolix.hand").mkdirs();
        Robolectric.buildActivity(MainActivity.class).setup();
        while (true) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
