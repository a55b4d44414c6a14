package net.evrolio.aooni;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity in Robolectric, its host here, and prints what was logged, the
 * Unity stand-in's messages among it. Run with mvn -q test -Dtest=Launch and optional -Duri=,
 * -DserverID=, -DroomID= and -DpushToken=. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        MainActivity.mInitPushToken = System.getProperty("pushToken");
        Intent intent = new Intent();
        String uri = System.getProperty("uri");
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        intent.putExtra("serverID", System.getProperty("serverID"));
        intent.putExtra("roomID", System.getProperty("roomID"));
        Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().pause().stop().destroy();
    }
}
