/*
 * Drives the app's update flow end to end under Robolectric. Each test calls launch first, which
 * serves a temporary copy of target/release over HTTPS, sets the installed version and signer,
 * stores the last check time and opens MainActivity; stop then tears the activity and server down.
 * Helpers run the main looper until a dialog or toast appears, check button labels before tapping,
 * and wait out the download dialog. Tests then change the served manifest or APK, the installed
 * version or signer, the last check time or the install permission, and assert the resulting
 * dialog, toast, started intent and cached files.
 */
package kr.rensavo.ttresult.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.ReleaseServer;

// The release server stand-in runs in this JVM, where Conscrypt cannot serve TLS.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdaterTest {
    /**
     * Title of the update prompt; 0.3 matches the served release, whose version code the staging
     * test expects to be 3.
     */
    private static final String PROMPT = "TT-Result 0.3 업데이트";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    /**
     * After a verified download the APK sits here and the partial file is gone; after any failed
     * verification neither file may remain.
     */
    private final File staged = new File(app.getCacheDir(), "updates/update.apk");
    private final File part = new File(app.getCacheDir(), "updates/download.part");
    /**
     * Set by launch; tests edit files in this copy so target/release stays intact for the next
     * test.
     */
    private Path folder;
    private HttpsServer server;
    private ActivityController<MainActivity> controller;
    /**
     * Number of toasts awaitToast has already consumed, so each call waits for exactly one more.
     */
    private int toasts;

    /**
     * Serves a copy of the release folder, installs version 2 signed by the release key, with or
     * without permission to install apps, then launches.
     */
    private void launch(long lastCheck, boolean mayInstall) throws Exception {
        folder = Files.createTempDirectory("release");
        // Copying first lets a test corrupt the manifest or APK without affecting later tests.
        for (File file : new File("target/release").listFiles()) Files.copy(file.toPath(), folder.resolve(file.getName()));
        server = ReleaseServer.start(folder);
        // Version 2 is below the served release, so an update is offered.
        Device.install("target/release.p12", 2);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        // Milliseconds of the last check: passing now holds off the check on resume, passing 0
        // makes resume check at once.
        preferences.edit().putLong("update_check", lastCheck).commit();
        // A device starts the app in a new process, but FileProvider keeps the roots it found, in
        // the last test's data folder, in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup runs create, start and resume, so a check may already be under way when launch
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        // The activity is destroyed before the server goes down.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Follows the page's link to the update path, as the web engine hands it over. */
    private void followUpdateLink() {
        var web = Device.web(controller.get());
        // True means the client kept the update path out of the WebView and handled it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                MainActivityTest.request("GET", "https://viewer.example/tt-result-app/update", true)));
    }

    private static String title(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    private AlertDialog awaitDialog(String title) throws Exception {
        // Device.await gives up after ten seconds, so the equality check below is what fails a
        // test whose dialog never showed.
        Device.await(() -> {
            var latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && title.equals(title(latest));
        });
        var dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, title(dialog));
        return dialog;
    }

    private void tap(AlertDialog dialog, int button, String text) {
        assertEquals(text, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        // Idling runs the click handler and whatever it posts before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String awaitToast() throws Exception {
        Device.await(() -> ShadowToast.shownToastCount() > toasts);
        // Example: with toasts at 0 and one toast shown, toasts becomes 1 and the assert passes;
        // two new toasts would fail it.
        assertEquals(++toasts, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps 업데이트 on the prompt; returns once the download dialog is gone. */
    private void download(AlertDialog prompt) throws Exception {
        tap(prompt, AlertDialog.BUTTON_POSITIVE, "업데이트");
        // getShownDialogs keeps every dialog of the test, including earlier rounds of the fault
        // loop, so the last download dialog is the current one.
        var downloading = ShadowDialog.getShownDialogs().stream().filter(d -> "업데이트 다운로드 중".equals(title(d)))
                .reduce((first, last) -> last).orElseThrow();
        // The download dialog closes once the download has finished or failed.
        Device.await(() -> !downloading.isShowing());
    }

    @Test
    public void updateLinkChecksTheReleaseServer() throws Exception {
        // A fresh check time keeps resume quiet, so only the link triggers a check.
        launch(System.currentTimeMillis(), false);
        followUpdateLink();
        tap(awaitDialog(PROMPT), AlertDialog.BUTTON_NEGATIVE, "나중에");
        // With 3 installed, the served release is no longer newer.
        Device.install("target/release.p12", 3);
        followUpdateLink();
        assertEquals("최신 버전입니다.", awaitToast());
        Path manifest = folder.resolve("release.json");
        // A manifest naming another package must fail the check.
        Files.writeString(manifest, Files.readString(manifest).replace("kr.rensavo.ttresult.viewer", "kr.rensavo.other"));
        followUpdateLink();
        assertTrue(awaitToast().startsWith("업데이트를 확인하지 못했습니다."));
        // With the server down, the connection failure gives the same message prefix.
        server.stop(0);
        followUpdateLink();
        assertTrue(awaitToast().startsWith("업데이트를 확인하지 못했습니다."));
    }

    @Test
    public void resumeChecksAtMostEverySixHoursAndQuietly() throws Exception {
        // One hour is 3,600,000 ms.
        long hour = 60 * 60 * 1000;
        // Five hours ago is inside the six-hour window, so resume must not check.
        launch(System.currentTimeMillis() - 5 * hour, false);
        // The pause gives any background check time to post a dialog.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Seven hours ago is outside the window, so the next resume checks.
        preferences.edit().putLong("update_check", System.currentTimeMillis() - 7 * hour).commit();
        controller.pause().resume();
        tap(awaitDialog(PROMPT), AlertDialog.BUTTON_NEGATIVE, "나중에");
        // Declining the prompt still records the check as now.
        assertTrue(preferences.getLong("update_check", 0) > System.currentTimeMillis() - hour);
        // An empty manifest makes the next check fail.
        Files.writeString(folder.resolve("release.json"), "{}");
        preferences.edit().putLong("update_check", 7).commit();
        controller.pause().resume();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // A failed resume check shows no toast and leaves the stored time at 7.
        assertEquals(7, preferences.getLong("update_check", 0));
    }

    @Test
    public void updateDownloadsVerifiesAndInstallsOnceAllowed() throws Exception {
        // Without install permission, the permission dialog follows the download.
        launch(0, false);
        download(awaitDialog(PROMPT));
        assertTrue(staged.isFile() && !part.exists());
        // staged_version records the version code of the staged file.
        assertEquals(3, preferences.getLong("staged_version", 0));
        tap(awaitDialog("업데이트 설치 허용"), AlertDialog.BUTTON_POSITIVE, "설정 열기");
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:kr.rensavo.ttresult.viewer", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, resuming starts the installer with no further tap.
        controller.pause().resume();
        Device.await(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        Intent install = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI through the FileProvider authority, not as a
        // file path.
        assertEquals("content://kr.rensavo.ttresult.viewer.updates/updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The new version must be installed before the result arrives, since success is judged
        // from the installed version.
        Device.install("target/release.p12", 3);
        shadowOf(controller.get()).receiveResult(install, Activity.RESULT_OK, null);
        assertEquals("업데이트가 완료되었습니다.", awaitToast());
        assertFalse(staged.exists() || preferences.contains("staged_version"));
    }

    @Test
    public void installerResultWithoutTheNewVersionKeepsTheOldApp() throws Exception {
        // With permission already granted, the installer starts straight after the download.
        launch(0, true);
        download(awaitDialog(PROMPT));
        Device.await(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        // A cancelled result while version 2 is still installed counts as not completed, and the
        // staged file is discarded.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(awaitToast().startsWith("업데이트가 완료되지 않았습니다."));
        assertFalse(staged.exists() || preferences.contains("staged_version"));
    }

    @Test
    public void failedChecksAndRefusedPermissionKeepTheOldApp() throws Exception {
        launch(System.currentTimeMillis(), false);
        Path manifest = folder.resolve("release.json"), apk = folder.resolve("TT-Result-Viewer-0.3-pilot.apk");
        String release = Files.readString(manifest);
        // Replaces every 64-digit lowercase hex run, the release hash, with zeros.
        Files.writeString(manifest, release.replaceAll("[0-9a-f]{64}", "0".repeat(64)));
        // Round 0: wrong hash. Round 1: correct manifest but one byte appended to the APK. Round
        // 2: intact APK, but the installed app is signed by the server key, so the signers differ.
        for (int fault = 0; fault < 3; fault++) {
            if (fault == 1) {
                Files.writeString(manifest, release);
                Files.write(apk, new byte[] {0}, StandardOpenOption.APPEND);
            } else if (fault == 2) {
                Files.copy(Path.of("target/release", apk.getFileName().toString()), apk, StandardCopyOption.REPLACE_EXISTING);
                Device.install("target/server.p12", 2);
            }
            followUpdateLink();
            download(awaitDialog(PROMPT));
            assertTrue(awaitToast().startsWith("업데이트 검증에 실패했습니다."));
            assertFalse(staged.exists() || part.exists());
        }
        // Restoring the release signer lets verification pass, so the refused permission is the
        // only failure left.
        Device.install("target/release.p12", 2);
        followUpdateLink();
        download(awaitDialog(PROMPT));
        tap(awaitDialog("업데이트 설치 허용"), AlertDialog.BUTTON_POSITIVE, "설정 열기");
        // Resuming without granting the permission cancels the install.
        controller.pause().resume();
        assertTrue(awaitToast().startsWith("업데이트 설치 허용이 취소되었습니다."));
    }
}
