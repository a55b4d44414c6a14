/*
 * Unity host activity that passes native events to the Unity object AndroidManager through
 * UnitySendMessage: push tokens, deep links, room invitations, permission results and XIGNCODE
 * hack reports. onCreate stores itself in the static singleton and forwards any stored token and
 * the launch intent. It then initialises XIGNCODE when Constants enables it, requests missing
 * runtime permissions and starts a background scan of installed packages. XIGNCODE is resumed,
 * paused and cleaned up before the matching superclass lifecycle call. The other public methods
 * answer queries about installed apps, device type, permissions and XIGNCODE cookies.
 */
package net.evrolio.aooni;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends MessagingUnityPlayerActivity implements
        XigncodeClientSystem.Callback {
    /**
     * Static so a token can be stored before any instance exists; onCreate copies it into
     * mPushToken and forwards it to Unity.
     */
    public static String mInitPushToken;
    private String mPushToken;
    /**
     * Set in onCreate; get returns null until then.
     */
    public static MainActivity singleton;

    /**
     * Both codes are routed by onRequestPermissionsResult: the single code reports to Unity and
     * shows a toast, while the multi code only shows toasts.
     */
    private static final int REQUEST_PERMISSION_CODE = 1501; //단일권한 요청
    private static final int REQUEST_MULTI_PERMISSION_CODE = 1502; //다중권한 요청

    /**
     * Korean labels for storage and notification, placed before the granted or denied text in the
     * toast.
     */
    private static final String STORAGE_PERMISSION = "파일저장 ";
    private static final String NOTIFICATION_PERMISSION = "알림 ";

    private static final String PERMISSION_GRANTED = "권한이 승인되었습니다.";
    private static final String PERMISSION_FAILED = "권한이 거부되었습니다.";
    /**
     * Suffixes matched with endsWith against full names such as
     * android.permission.WRITE_EXTERNAL_STORAGE.
     */
    private static final String STORAGE_PERMISSION_STRING_33 = "READ_MEDIA_IMAGES";
    private static final String STORAGE_PERMISSION_STRING = "WRITE_EXTERNAL_STORAGE";
    private static final String NOTIFICATION_PERMISSION_STRING = "POST_NOTIFICATIONS";

    /**
     * On API 33 and above, media-images and notification permissions replace the storage write
     * permission; List.of gives immutable lists, so requestAndroidAppPermissions copies one before
     * filtering it.
     */
    List<String> tiramisuPermissionList = List.of(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.POST_NOTIFICATIONS
    );

    List<String> permissionList = List.of(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    /**
     * loadApps replaces this list as a whole rather than changing it, so a reader sees either the
     * old list or the new one.
     */
    private List<String> mInstalledApps = new ArrayList<String>();

    public static MainActivity get() {
        return singleton;
    }

    /**
     * Runs loadApps off the main thread at startup; any failure is only logged.
     */
    private class LoadAppAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loadApps();
            } catch(Exception e) {
                Log.w(Constants.TAG, e);
            }
            return null;
        }
    }

    /**
     * Names are lowercased so isAppInstalled can match without regard to case; flag 0 asks for no
     * extra metadata, and synchronized serializes the startup scan with calls from isAppInstalled.
     */
    private synchronized List<String> loadApps() {
        List<String> installedApps = new LinkedList<String>();
        final PackageManager pm = getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo package_info : packages) {
            installedApps.add(package_info.packageName.toLowerCase());
        }
        mInstalledApps = installedApps;
        return installedApps;
    }

    @Override
    public void OnHackDetected(final int code, final String message) {
        // Work is posted to the UI thread before Unity is messaged, and any exception inside it is
        // swallowed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The code becomes eight uppercase hex digits (code 1 gives "00000001"). One
                    // exact value marks the client as PC, and every other value sends a Korean
                    // popup with the code, the message and a list of app types to remove.
                    String hex = String.format("%08X", code);
                    Log.w(Constants.TAG, hex);

                    if (hex.equals("E0191017")) {
                        UnityPlayer.UnitySendMessage("AndroidManager", "SetPCClient", "PC");
                    }
                    else
                    {
                        UnityPlayer.UnitySendMessage("AndroidManager", "ShowPopupAndExit",
                                String.format(
                                        "불법 프로그램감지되었습니다.\n(%08X)\n아래 앱을 삭제 후 재접속해주세요.\n%s\n" +
                                                "- 듀얼 스페이스 앱 (동일 앱 2개 설치)\n" +
                                                "- 불법 변조 앱 (각종 불법 게임 앱)\n" +
                                                "- 치트 앱 (게임 가디언, 럭키패쳐 등)\n" +
                                                "- 루트 권한 사용",
                                        code, message));
                    }
                }
                catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void OnLog(String message) {
    }

    @Override
    public int SendPacket(byte []packet) {
        return 0;
    }

    /**
     * Rescans the package list on the caller's thread on every call and matches by substring, so
     * "foo" also matches "com.foo.bar".
     */
    public boolean isAppInstalled(String package_name) {
        loadApps();
        package_name = package_name.toLowerCase();
        for (String install_package_name : mInstalledApps) {
            if (install_package_name.contains(package_name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so get() already returns this activity during the superclass
        // setup.
        singleton = this;
        mPushToken = mInitPushToken;

        super.onCreate(savedInstanceState);

        // Forwards a token stored before creation; handlePushToken posts it on the UI thread.
        if (mPushToken != null) {
            handlePushToken(mPushToken);
        }

        if (getIntent() != null) {
            handleIntent(getIntent());
        }

        if (Constants.USE_XIGNCODE) {
            // 엑식코드 초기화를 진행하며, 결과값은 0일때가 정상결과입니다.
            int result = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE_KEY", "", this);
            // A failed initialisation goes through OnHackDetected with the message XC_Init Fail,
            // so it reaches Unity just like a detection.
            if (result != 0) {
                this.OnHackDetected(result, "XC_Init Fail");
            }
        }

        requestAndroidAppPermissions();

        new LoadAppAsyncTask().execute();
    }

    @Override
    protected void onDestroy() {
        // XIGNCODE stops before the superclass teardown; onResume and onPause below use the same
        // order.
        if (Constants.USE_XIGNCODE) {
            // 엑식코드 종료를 진행합니다.
            XigncodeClient.getInstance().cleanup();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (Constants.USE_XIGNCODE) {
            // 엑식코드 재개를 진행합니다.
            XigncodeClient.getInstance().onResume();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (Constants.USE_XIGNCODE) {
            // 엑식코드 일시중지를 진행합니다.
            XigncodeClient.getInstance().onPause();
        }

        super.onPause();
    }

    /**
     * Stores the token and sends it to Unity on the UI thread, so it can be called from any
     * thread.
     */
    public void handlePushToken(final String pushToken) {

        mPushToken = pushToken;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("AndroidManager", "nativeHandlePushToken", pushToken);
            }
        });
    }

    public void handleIntent(final Intent intent) {

        // The whole body runs on the UI thread, and any exception, such as from a VIEW intent
        // without data, is logged rather than thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    String serverID = intent.getStringExtra("serverID");
                    String roomID = intent.getStringExtra("roomID");
                    Log.i(Constants.TAG,"serverID=" + serverID + ", roomID=" + roomID);

                    String action = intent.getAction();
                    Log.i(Constants.TAG,"ZH : On Intent : " + action);

                    // A VIEW link with a faq query parameter passes that value to the FAQ mail
                    // handler, and any other VIEW link is sent whole as a deep link. This check is
                    // independent of the invitation below, so one intent can trigger both.
                    if (action != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                        Uri deepLink = intent.getData();
                        Log.i(Constants.TAG, "Host : " + deepLink.getHost());

                        String faqMail = deepLink.getQueryParameter("faq");
                        if (faqMail != null) {
                            Log.i(Constants.TAG,"ZH : On Intent :" + faqMail);
                            UnityPlayer.UnitySendMessage("AndroidManager", "OnClickFAQMail", faqMail);
                        } else {
                            UnityPlayer.UnitySendMessage("AndroidManager", "OnDeepLink", deepLink.toString());
                        }
                    }

                    // Needs both extras; they are trimmed and joined by a newline, so " 3 " and
                    // "abc" give "3\nabc".
                    if (serverID != null && roomID != null) {
                        UnityPlayer.UnitySendMessage("AndroidManager", "nativeHandleInvitedRoom", serverID.trim() + "\n" + roomID.trim());
                    }
                } catch (Exception e) {
                    Log.w(Constants.TAG, e);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity get the same handling as the launch intent.
        handleIntent (intent);
    }

    //isPC 체크
    public boolean isPC() {
        // os.version holds the kernel version string; any "x86" in it counts as PC, and a missing
        // property counts as not PC.
        String kernelHal = System.getProperty("os.version");

        if ((kernelHal != null) && kernelHal.contains("x86")) {
            return true;
        }

        return false;
    }

    //isEmulator 체크
    public boolean isEmulator() {
        // A single match on any one of these Build fields is enough to return true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.contains("vbox86p") || Build.DEVICE.contains("vbox86p") || Build.HARDWARE.contains("vbox86");
    }

    public void openApp(String packageName) {
        try {
            // When the package has no launch intent, or starting it fails, a VIEW intent opens the
            // package's store details page with the Korean locale instead.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                startActivity(intent);
            } else {
                throw new Exception();
            }
        } catch(Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s&hl=ko", packageName)));
            startActivity(intent);
        }
    }

    public String getXigncodeCookie(){
        // Returns an empty string when XIGNCODE is switched off or the call throws; the cookie2
        // variant below does the same.
        String ret ="";
        try{
            if(Constants.USE_XIGNCODE)
            {
                ret = XigncodeClient.getInstance().getCookie();
            }
        } catch(Exception e){
            Log.w(Constants.TAG, e);
        }
        return ret;
    }

    public String getXigncodeCookie2(String str2){
        String ret = "";
        try{
            if(Constants.USE_XIGNCODE)
            {
                ret = XigncodeClient.getInstance().getCookie2(str2);
            }
        } catch(Exception e){
            Log.w(Constants.TAG, e);
        }
        return ret;
    }

    //setXigncodeUserInfo
    public void setXigncodeUserInfo(String userInfo){
        try{
            if(Constants.USE_XIGNCODE)
            {
                XigncodeClient.getInstance().setUserInfo(userInfo);
            }
        }catch(Exception e){
            Log.w(Constants.TAG, e);
        }
    }

    public boolean needShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    public boolean hasPermission(String permission) {
        // True only when the permission check returns PERMISSION_GRANTED.
        return getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission) {
        // The result arrives in onRequestPermissionsResult under the single code, which reports
        // success or failure to Unity.
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION_CODE);
    }

    public void requestAndroidAppPermissions() {
        // The list is copied into a mutable ArrayList because removeIf cannot change the List.of
        // sources; this local shadows the field of the same name.
        List<String> permissionList = new ArrayList<>(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? tiramisuPermissionList : this.permissionList);
        //이미 허가받은 권한을 제외각켜여야 한다.
        permissionList.removeIf(this::hasPermission);
        // Skips the system dialog when every permission is already granted.
        if(permissionList.isEmpty()) return;

        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), REQUEST_MULTI_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_PERMISSION_CODE: { //단일권한 요청 처리
                // An empty grantResults, as when the request is interrupted, counts as failure and
                // shows no toast.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    UnityPlayer.UnitySendMessage("AndroidManager", "OnRequestPermissionSuccess", "");
                } else {
                    UnityPlayer.UnitySendMessage("AndroidManager", "OnRequestPermissionFailed", "");
                }

                if (grantResults.length > 0) {
                    Toast.makeText(getApplicationContext(), getRequestToastMessage(permissions[0], grantResults[0]), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case REQUEST_MULTI_PERMISSION_CODE: { //다중권한 요청 처리
                // Shows one toast per permission, with the shared index pairing each name with its
                // result.
                for (int index = 0; index < grantResults.length; index++) {
                    Toast.makeText(getApplicationContext(), getRequestToastMessage(permissions[index], grantResults[index]), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Example: a denied android.permission.POST_NOTIFICATIONS gives the notification label
     * followed by the denied text; a permission that matches no suffix gets only the result text.
     */
    private String getRequestToastMessage(String permission, int grantResult) {
        String permissionType;

        if(permission.endsWith(STORAGE_PERMISSION_STRING) || permission.endsWith(STORAGE_PERMISSION_STRING_33)) {
            permissionType = STORAGE_PERMISSION;
        } else if(permission.endsWith(NOTIFICATION_PERMISSION_STRING)) {
            permissionType = NOTIFICATION_PERMISSION;
        } else {
            permissionType = "";
        }

        return permissionType + (grantResult == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED : PERMISSION_FAILED);
    }
}
