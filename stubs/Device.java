/*
 * Stand-in for the Android device that starts the app; Robolectric is the host. It runs the
 * release server stand-in on target/release, has the app installed as signed by the release key,
 * launches MainActivity as Android does (created, started, resumed) and prints what the screen
 * then holds: the URL the WebView loaded, and any dialog or toast. Run: see README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import kr.rensavo.ttresult.viewer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Device {
    @Test
    public void start() throws Exception {
        HttpsServer server = ReleaseServer.start(Path.of("target/release"));
        try {
            install("target/release.p12", 2);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("WebView: " + shadowOf(web(activity)).getLastLoadedUrl());
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getTitle()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /** Has the app installed at the given version code, signed by the key in the given key store. */
    public static void install(String keys, long versionCode) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(keys))) {
            store.load(input, "changeit".toCharArray());
        }
        var context = RuntimeEnvironment.getApplication();
        var info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.setLongVersionCode(versionCode);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {
                new Signature(store.getCertificate(store.aliases().nextElement()).getEncoded())});
    }

    /** The activity's WebView, the first view of its root. */
    public static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Runs the main looper, as the device's UI thread does, until done or ten seconds have passed. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.nanoTime() > end) return;
        }
    }
}
