/*
 * Shows a bundled HTML page in a WebView, with a progress dialog over it until the page finishes
 * loading. doCreate inflates the layout, reads the asset into a string, attaches the chrome client
 * that drives the dialog, registers a Java bridge that the page's JavaScript calls as "javaApi",
 * and then loads the HTML. The bridge returns the app's version text and locale-dependent strings,
 * and one call toggles the debug option and then closes the screen. doDestroy tears down the
 * WebView.
 */
package yo.host.ui.options;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kotlin.Unit;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.locale.Platform;
import rs.lib.ui.InsetsHelper;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.DebugOptions;
import yo.lib.android.BaseActivity;

public class AboutActivity extends BaseActivity {
    private boolean destroyed;
    /**
     * Created in doCreate before the page load starts, because ProgressChromeClient reads this
     * field on every progress callback.
     */
    private ProgressDialog progressDialog;

    public AboutActivity() {
        // Hands BaseActivity the config of the HostApp singleton, so HostApp must exist before
        // this activity is constructed.
        super(HostApp.getInstance().config);
    }

    private final class JavaScriptApi {

        public JavaScriptApi(Context ctx) {
        }

        @JavascriptInterface
        public void enableDebug() {
            // The toggle is posted to the app dispatcher instead of running on the bridge thread,
            // and the screen closes without waiting for it.
            RsSystemContext.getInstance().dispatcher.post(() -> assertDebugDisabled());
            AboutActivity.this.finish();
        }

        @JavascriptInterface
        public String getBuildVersion() {
            try {
                String version = AboutActivity.this.getPackageManager().getPackageInfo(AboutActivity.this.getPackageName(), 0).versionName;
                // With debug logging on, an HTML line break and the cid are appended, so the page
                // has to insert this value as HTML.
                if (Logger.debugLogging) {
                    version = version + "\n<br/>cid=" + AppPreferences.getCid();
                }
                return version;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the package's own info can't be found, the page gets an empty version string.
                return "";
            }
        }

        @JavascriptInterface
        public String getMessageFromRussia() {
            // Only a Russian platform locale gets the Russian sentence; every other locale gets
            // the English one.
            if (Platform.isRussian()) {
                return "Сделано в России, с любовью.";
            }
            return "Made in Russia with Love.";
        }

        @JavascriptInterface
        public String getForPdaString() {
            if (Platform.isRussian()) {
                // Russian-locale users get an HTML fragment with a forum link, and everyone else
                // gets an empty string, which adds nothing to the page.
                return "Задайте нам вопрос или сообщите о проблеме.\n<a href=\"http://4pda.ru/forum/index.php?showtopic=566120\" target=\"_blank\">Погода YoWindow на 4PDA</a><br/>\n<br/>\n";
            }
            return "";
        }
    }

    private final class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress as 0 to 100, and the dialog shows that value directly.
            AboutActivity.this.progressDialog.setProgress(newProgress);
            if (newProgress == 100) {
                AboutActivity.this.progressDialog.dismiss();
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    // Flips the debug flag.
    private static Unit assertDebugDisabled() {
        DebugOptions.setDebugEnabled(! DebugOptions.isDebugEnabled());
        // Returning null fills the Unit return type that the posted lambda has to produce.
        return null;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        try {
            // If inflation throws, doCreate stops and the activity finishes; an
            // UnsatisfiedLinkError finishes silently, and any other exception is logged first.
            setContentView(R.layout.about_activity);
        } catch (UnsatisfiedLinkError e2) {
            finish();
            return;
        } catch (Exception e3) {
            Logger.logException(e3);
            finish();
            return;
        }
        InsetsHelper.apply(this, findViewById(R.id.about_layout));
        getActionBarHelper().setHomeButtonEnabled(true);
        setTitle(Platform.localize("About"));
        InputStream inputStream;
        WebView wv = (WebView) findViewById(R.id.web_content);
        try {
            inputStream = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
            inputStream = null;
        }
        String data = Utils.readStreamAsString(inputStream);
        // The chrome client and the bridge are both attached before loadDataWithBaseURL, so the
        // first load already reports progress and already sees "javaApi".
        wv.setWebChromeClient(new ProgressChromeClient());
        JavaScriptApi jsApi = new JavaScriptApi(getApplicationContext());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(jsApi, "javaApi");
        // Force dark is only allowed on API 29 and above, and only when the night-mode resource
        // flag is set.
        if (Build.VERSION.SDK_INT >= 29) {
            if (getResources().getBoolean(R.bool.isNightMode)) {
                wv.setForceDarkAllowed(true);
            }
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(Platform.localize("Please wait..."));
        this.progressDialog.setProgress(0);
        this.progressDialog.show();
        // The asset URL used as base lets relative references in the HTML resolve inside the about
        // asset folder.
        wv.loadDataWithBaseURL("file:///android_asset/about/about.html", data, "text/html", "utf-8", null);
    }

    @Override
    protected void doDestroy() {
        this.destroyed = true;
        WebView wv = (WebView) findViewById(R.id.web_content);
        // The null check covers a doCreate that finished before the layout was set.
        if (wv != null) {
            wv.destroy();
        }
    }
}
