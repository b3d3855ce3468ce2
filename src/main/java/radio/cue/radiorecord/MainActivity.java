/*
 * Hosts a Flutter screen and answers its requests on the "app.channel" method channel. Intents
 * received at creation or through onNewIntent are reduced by handleIntent to a single pending URI
 * string, which the Dart side reads once with "getUri" and which is then cleared. Other calls
 * report power-save mode, the debuggable flag and an Android-version-based file-access answer,
 * open the folder picker or the all-files settings screen, or return a cached WebView user agent.
 */
package radio.cue.radiorecord;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import app.recorder.RecordingUtil;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;

public class MainActivity extends FlutterActivity implements PluginRegistry.PluginRegistrantCallback {

    /**
     * Holds at most one unread URI and is reset to empty after each getUri reply.
     */
    private String pendingUri = "";

    private String userAgent;

    private void handleIntent(Intent intent) {
        // Clearing first means an intent without usable data discards any earlier unread URI.
        pendingUri = "";
        if (intent == null)
            return;
        // Relaunching from recents redelivers the old intent, so skipping it keeps a previously
        // handled URI from being offered again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            return;
        // An explicit recordUri extra takes priority over the intent's data URI.
        if (intent.getStringExtra("recordUri") != null) {
            pendingUri = intent.getStringExtra("recordUri");
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        pendingUri = RecordingUtil.getPathFromUri(this, uri);
    }

    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
    }

    private String getWebUserAgent() {
        // Built once on first request and cached, so later calls reuse the same string.
        if(userAgent == null)
            userAgent = new WebView(this).getSettings().getUserAgentString();
        return userAgent;
    }

    private boolean isBelowAndroid11() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent runs before the handler is attached, so the first getUri already sees the
        // launch intent.
        GeneratedPluginRegistrant.registerWith(this);

        MethodChannel androidChannel = new MethodChannel(getFlutterView(), "app.channel");
        handleIntent(getIntent());
        androidChannel.setMethodCallHandler(
                (call, result) -> {
                    // Method names not listed here get no reply at all.
                    switch (call.method) {
                        case "getUri":
                            result.success(pendingUri);
                            // Clearing after replying makes getUri a one-shot read: a second call
                            // returns empty until a new intent arrives.
                            pendingUri = "";
                            break;
                        case "isPowerSaveOn":
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            result.success(pm.isPowerSaveMode());
                            break;
                        case "isDebug":
                            result.success((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                            break;
                        case "sdRootPermission":
                            Intent grant = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(grant, 42);
                            // The reply is sent at once, without waiting for the picker's outcome.
                            result.success(null);
                            break;
                        case "isGrantedAllFilesAccess":
                            // This reports true only below Android 11 and does not check whether
                            // access was actually granted.
                            result.success(isBelowAndroid11());
                            break;
                        case "getAllFilesAccess":
                            requestAllFilesAccess();
                            result.success(null);
                            break;
                        case "getWebUserAgent":
                            result.success(getWebUserAgent());
                            break;
                    }
                });

        // Storage root path of each external files directory
        File[] dirs = getExternalFilesDirs(null);
        String[] paths = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            // Entries for unavailable storage are null, which leaves the matching paths slot null.
            if (dirs[i] == null)
                continue;
            String path = dirs[i].getAbsolutePath();
            // Keeps the text before the first "Android", e.g.
            // "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0/".
            path = path.split("Android")[0];
            paths[i] = path;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity replaces whatever URI is still pending.
        handleIntent(intent);
    }

    @Override
    public void registerWith(PluginRegistry registry) {
        GeneratedPluginRegistrant.registerWith(registry);
    }
}
