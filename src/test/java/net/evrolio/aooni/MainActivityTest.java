/*
 * Robolectric tests for MainActivity that launch it with chosen intents and granted permissions,
 * then check what it sent to Unity (read back from the log lines UnityPlayer writes under its
 * tag), which permissions it requested, which activities it started and which toasts it showed.
 * Every test builds its activity through launch or launched. The static push token is cleared
 * after each test so that one test's value never reaches the next. Tests that change the SDK level
 * or the os.version property restore it in a finally block.
 */
package net.evrolio.aooni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @After
    public void clearInitPushToken() {
        // mInitPushToken is static, so without this reset a token set by one test would still be
        // there when the next test's activity is created.
        MainActivity.mInitPushToken = null;
    }

    /** What reached Unity, as the stand-in logged it. */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        // Each entry is "object.method: message" as UnitySendMessage formats it, and the list
        // holds everything logged since the test began, so tests compare counts or look at the
        // last entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static ActivityController<MainActivity> launch(Intent intent, String... granted) {
        // Permissions are granted before the activity is built, so the checks made during create
        // already see them; with no names passed, nothing is granted and the launch request lists
        // every launch permission.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class, intent).create().start().resume();
    }

    /** Launched with both launch permissions granted, so that no request is pending. */
    private static MainActivity launched() {
        return launch(new Intent(), IMAGES, NOTIFICATIONS).get();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchHandsOnTheTokenReportsTheRefusedLicenceAndAsksForPermissions() {
        // Set before launch because the activity reads it during creation.
        MainActivity.mInitPushToken = "tok1";
        MainActivity activity = launch(new Intent()).get();

        assertSame(activity, MainActivity.get());
        assertEquals("net.evrolio.aooni", activity.getPackageName());
        List<String> messages = unity();
        // The token is expected as the first message, ahead of the licence popup at index 1.
        assertEquals("AndroidManager.nativeHandlePushToken: tok1", messages.get(0));
        String popup = messages.get(1);
        assertTrue(popup, popup.startsWith("AndroidManager.ShowPopupAndExit: "));
        // The licence failure code is shown as eight upper-case hex digits in brackets, so
        // 0xE0000001 appears as "(E0000001)".
        assertTrue(popup, popup.contains(String.format("(%08X)", XigncodeClient.LICENSE_REFUSED)));
        assertTrue(popup, popup.contains("\nXC_Init Fail\n"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The launch request uses 1502, while requests that Unity starts through requestPermission
        // use 1501.
        assertEquals(1502, request.requestCode);
        assertArrayEquals(new String[]{IMAGES, NOTIFICATIONS}, request.requestedPermissions);
    }

    @Test
    public void launchLeavesOutGrantedPermissions() {
        // With IMAGES already granted, only NOTIFICATIONS is left to ask for, and when both are
        // granted no request is made at all.
        PermissionsRequest request = shadowOf(launch(new Intent(), IMAGES).get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{NOTIFICATIONS}, request.requestedPermissions);

        assertNull(shadowOf(launched()).getLastRequestedPermission());
    }

    @Test
    public void launchBelowTiramisuAsksForExternalStorage() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that other tests in the same run also read, so the finally
        // block puts the old value back even if an assertion fails. At level 32 the launch request
        // holds only external storage.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            PermissionsRequest request = shadowOf(launch(new Intent()).get()).getLastRequestedPermission();
            assertEquals(1502, request.requestCode);
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void viewIntentsReachUnityAtLaunchAndAfter() {
        // The faq query parameter of a view URI given at launch reaches Unity as OnClickFAQMail
        // with the value "help".
        ActivityController<MainActivity> controller = launch(view("game://open?faq=help"), IMAGES, NOTIFICATIONS);
        assertTrue(unity().contains("AndroidManager.OnClickFAQMail: help"));

        // A view intent delivered later, through onNewIntent, is passed whole as a deep link,
        // query string included.
        controller.newIntent(view("game://room/7?x=1"));
        assertTrue(unity().contains("AndroidManager.OnDeepLink: game://room/7?x=1"));
    }

    @Test
    public void inviteExtrasAreTrimmedAndJoinedAndNeedBoth() {
        // Leading and trailing whitespace, tab included, is trimmed, and the two IDs are joined by
        // a newline.
        ActivityController<MainActivity> controller = launch(new Intent()
                .putExtra("serverID", " s1 ").putExtra("roomID", "r7\t"), IMAGES, NOTIFICATIONS);
        assertTrue(unity().contains("AndroidManager.nativeHandleInvitedRoom: s1\nr7"));

        // Each of the two later intents carries only one ID, so neither may add a message.
        int before = unity().size();
        controller.newIntent(new Intent().putExtra("serverID", "s2"));
        controller.newIntent(new Intent().putExtra("roomID", "r8"));
        assertEquals(before, unity().size());
    }

    @Test
    public void viewWithoutDataSendsNothingAndCarriesOn() {
        ActivityController<MainActivity> controller = launch(new Intent(), IMAGES, NOTIFICATIONS);
        int before = unity().size();
        // A view action with no data sends nothing, even though both invite IDs are present.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("serverID", "s1").putExtra("roomID", "r7"));
        assertEquals(before, unity().size());
        // The rest of the lifecycle must still run to destroy without failing.
        controller.pause().stop().destroy();
    }

    @Test
    public void hackDetectionSwitchesToPcOrExits() {
        MainActivity activity = launched();
        // This code switches the client to PC mode instead of exiting.
        activity.OnHackDetected(0xE0191017, "pc");
        assertEquals("AndroidManager.SetPCClient: PC", last(unity()));

        activity.OnHackDetected(255, "cheat app");
        String popup = last(unity());
        assertTrue(popup, popup.startsWith("AndroidManager.ShowPopupAndExit: "));
        // Any other code goes to the exit popup, again as eight hex digits, so 255 appears as
        // "(000000FF)", with the detection message on its own line.
        assertTrue(popup, popup.contains("(000000FF)\n"));
        assertTrue(popup, popup.contains("\ncheat app\n"));
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with Robolectric's package manager so that installed-app queries
        // can find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void isAppInstalledMatchesPartOfANameIgnoringCase() {
        install("com.Example.Dual");
        MainActivity activity = launched();
        // "com.Example.Dual" lowercased is "com.example.dual", which contains "example.du" once
        // that is lowercased too.
        assertTrue(activity.isAppInstalled("EXAMPLE.du"));
        assertFalse(activity.isAppInstalled("com.example.solo"));
    }

    @Test
    public void openAppStartsTheAppOrItsStoreListing() {
        install("com.example.game");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.example.game";
        resolveInfo.activityInfo.name = "com.example.game.Main";
        // Gives the package a launcher activity, so openApp can resolve and start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
        MainActivity activity = launched();

        activity.openApp("com.example.game");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.game.Main", started.getComponent().getClassName());

        // A package with no launcher activity leads to a view intent on its store page instead.
        activity.openApp("com.example.absent");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.absent&hl=ko", started.getDataString());
    }

    @Test
    public void unityPermissionRequestReportsItsResult() {
        MainActivity activity = launched();
        activity.requestPermission(STORAGE);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1501, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        // Under 1501 the permission actually named in the result decides the toast, not the one
        // requested, and Unity hears success or failure.
        activity.onRequestPermissionsResult(1501, new String[]{NOTIFICATIONS}, new int[]{GRANTED});
        assertEquals("AndroidManager.OnRequestPermissionSuccess: ", last(unity()));
        assertEquals("알림 권한이 승인되었습니다.", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1501, new String[]{IMAGES}, new int[]{DENIED});
        assertEquals("AndroidManager.OnRequestPermissionFailed: ", last(unity()));
        assertEquals("파일저장 권한이 거부되었습니다.", ShadowToast.getTextOfLatestToast());

        // A permission with no toast of its own gets the generic grant text.
        activity.onRequestPermissionsResult(1501, new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED});
        assertEquals("권한이 승인되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPermissionResultFailsWithoutAToast() {
        MainActivity activity = launched();
        // Empty arrays count as a failure for Unity but show no toast, and the zero count holds
        // because Robolectric resets recorded toasts between tests.
        activity.onRequestPermissionsResult(1501, new String[0], new int[0]);
        assertEquals("AndroidManager.OnRequestPermissionFailed: ", last(unity()));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void launchPermissionResultsToastOncePerPermission() {
        MainActivity activity = launched();
        // Under 1502 each permission gets its own toast for its own result, so one grant and one
        // denial make two toasts.
        activity.onRequestPermissionsResult(1502, new String[]{IMAGES, NOTIFICATIONS}, new int[]{GRANTED, DENIED});
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("파일저장 권한이 승인되었습니다."));
        assertTrue(ShadowToast.showedToast("알림 권한이 거부되었습니다."));
    }

    @Test
    public void hasPermissionAnswersWhatTheSystemGranted() {
        MainActivity activity = launch(new Intent(), IMAGES).get();
        assertTrue(activity.hasPermission(IMAGES));
        assertFalse(activity.hasPermission(NOTIFICATIONS));
    }

    @Test
    public void deviceChecks() {
        MainActivity activity = launched();
        assertFalse(activity.isEmulator());
        // Once the fingerprint starts with "generic", the device counts as an emulator.
        ShadowBuild.setFingerprint("generic/sdk/x86:11");
        assertTrue(activity.isEmulator());

        String osVersion = System.getProperty("os.version");
        try {
            // An x86_64 kernel version counts as a PC and an arm64 one does not, and the old
            // property value is restored afterwards.
            System.setProperty("os.version", "4.4.0-x86_64");
            assertTrue(activity.isPC());
            System.setProperty("os.version", "5.15.0-arm64");
            assertFalse(activity.isPC());
        } finally {
            System.setProperty("os.version", osVersion);
        }
    }

    @Test
    public void pushTokenAtRunTimeReachesUnity() {
        // A token handed over after launch reaches Unity through the same message as the one given
        // at launch.
        launched().handlePushToken("tok2");
        assertEquals("AndroidManager.nativeHandlePushToken: tok2", last(unity()));
    }
}
