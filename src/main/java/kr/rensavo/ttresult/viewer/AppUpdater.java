/*
 * Checks a remote JSON manifest for a newer build of the running app, then downloads, verifies and
 * installs its APK. check fetches and parses the manifest on a single-thread executor and, on the
 * UI thread, offers a dialog whose update button calls download. download streams the APK to the
 * cache, verifies it, renames it to update.apk and records staged_version; requestInstall then
 * asks for install permission if needed, and verifyAndInstall verifies again before launching the
 * installer. The busy flag keeps worker jobs from overlapping, closed and cancel stop them, and
 * connection lets the UI thread abort the open request.
 */
package kr.rensavo.ttresult.viewer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdater {
    /** Six hours between automatic checks. */
    private static final long CHECK_MS = 6L * 60L * 60L * 1000L;
    private final ComponentActivity activity;
    /**
     * With a single worker thread, the staged-version cleanup, manifest fetch, download and
     * re-verification run one after another, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet before a worker job starts, and released on the UI thread or in a
     * catch block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile so that disconnect on the UI thread sees the request the worker currently has open.
     */
    private volatile HttpsURLConnection connection;
    private volatile boolean cancel;
    private volatile boolean closed;
    private final ActivityResultLauncher<Intent> installer;
    private AlertDialog dialog;
    /**
     * pending and apk are set together only after a download passes verify, and clearStaged nulls
     * both.
     */
    private Release pending;
    private File apk;
    /**
     * True while the update prompt is showing; its dismiss listener resets it, and check refuses
     * to run meanwhile.
     */
    private boolean prompted;
    /**
     * Set just before the settings screen opens, so that the next resume re-checks the permission
     * instead of running an update check.
     */
    private boolean waitingPermission;
    private boolean waitingInstaller;

    AppUpdater(ComponentActivity activity) {
        this.activity = activity;
        // The installer's result code is not trusted; the installed version code decides success.
        installer = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            waitingInstaller = false;
            // pending is null when this object is new, for example after the activity was
            // recreated, so the persisted staged_version is used; 0 means nothing was staged.
            long staged = pending != null ? pending.version : activity.getPreferences(Context.MODE_PRIVATE)
                    .getLong("staged_version", 0);
            boolean installed = false;
            if (staged > 0) {
                try {
                    // The version code decides success: with 42 staged, an installed code of 42 or
                    // higher counts as installed. If the lookup fails, installed stays false.
                    installed = version(installed()) >= staged;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            // Cleared whether or not the install worked, so a retry needs a fresh download.
            clearStaged();
            if (staged != 0) {
                notice(installed
                        ? "업데이트가 완료되었습니다."
                        : "업데이트가 완료되지 않았습니다. 기존 앱을 유지합니다. 다시 시도할 수 있습니다.", true);
            }
        });
        // Drop a staged update that has already been installed.
        executor.execute(() -> {
            try {
                long staged = activity.getPreferences(Context.MODE_PRIVATE).getLong("staged_version", 0);
                if (staged > 0 && version(installed()) >= staged) clearStaged();
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        });
    }

    void resume() {
        if (waitingPermission) {
            waitingPermission = false;
            // The user may come back from settings without granting the permission.
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                verifyAndInstall();
            } else {
                notice("업데이트 설치 허용이 취소되었습니다. 기존 앱은 유지됩니다.", true);
            }
            return;
        }
        check(false);
    }

    void check(boolean manual) {
        if (closed || prompted || waitingInstaller || busy.get()) return;
        long previous = activity.getPreferences(Context.MODE_PRIVATE).getLong("update_check", 0);
        // Manual checks skip the interval. For an automatic check made two hours after the last
        // one, 2 h < 6 h and it returns; a stored 0 means the check has never run, so it proceeds.
        if (!manual && System.currentTimeMillis() - previous < CHECK_MS) return;
        // The earlier get is only a quick exit; this compareAndSet is what stops two checks from
        // starting together.
        if (!busy.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                Release release = new Release(new JSONObject(new String(fetchManifest(), StandardCharsets.UTF_8)));
                long current = version(installed());
                // The timestamp is written only after the fetch and parse succeed, so a failed
                // automatic check is tried again on the next resume.
                activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("update_check", System.currentTimeMillis()).apply();
                ui(() -> {
                    // busy is released before the prompt so that download's compareAndSet can
                    // claim it.
                    busy.set(false);
                    // An equal version code counts as up to date.
                    if (release.version <= current) {
                        if (manual) notice("최신 버전입니다.", true);
                        return;
                    }
                    prompted = true;
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("TT-Result " + release.name + " 업데이트")
                            .setMessage("새 버전을 다운로드합니다. 설치 완료에는 Android 승인이 필요합니다.")
                            .setNegativeButton("나중에", (d, w) -> { })
                            .setPositiveButton("업데이트", (d, w) -> download(release))
                            .setOnDismissListener(d -> prompted = false)
                            .show();
                });
            } catch (Exception e) {
                // Automatic checks fail silently; only a manual check shows a message.
                busy.set(false);
                if (manual) ui(() -> notice("업데이트를 확인하지 못했습니다. 연결을 확인하고 다시 시도해 주세요.", true));
            }
        });
    }

    /**
     * Publishes the connection before getResponseCode sends the request, so a UI-thread disconnect
     * can abort even the connect. With redirects off, any status other than 200, including a
     * redirect, is rejected.
     */
    private HttpsURLConnection open(String raw) throws Exception {
        HttpsURLConnection next = (HttpsURLConnection) new URL(raw).openConnection();
        connection = next;
        next.setInstanceFollowRedirects(false);
        next.setUseCaches(false);
        next.setConnectTimeout(15_000);
        next.setReadTimeout(20_000);
        next.setRequestProperty("Cache-Control", "no-cache");
        if (next.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            next.disconnect();
            throw new IllegalStateException("업데이트 서버 응답을 확인하지 못했습니다.");
        }
        return next;
    }

    private byte[] fetchManifest() throws Exception {
        HttpsURLConnection active = open(UpdatePolicy.MANIFEST);
        try (InputStream input = active.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The body is capped at 64 KiB and the cap is checked per chunk: with 63,000 bytes
                // stored, a 4,096-byte read makes 67,096 > 65,536 and it throws. closed is also
                // checked per chunk.
                if (closed || output.size() + read > 65_536) throw new IllegalStateException("배포 설명자 크기가 잘못되었습니다.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            active.disconnect();
            connection = null;
        }
    }

    private void download(Release release) {
        // Runs on the UI thread from the prompt button; check has already released busy.
        if (closed || !busy.compareAndSet(false, true)) return;
        cancel = false;
        // The cancel button sets cancel for the loops and disconnects, which breaks a read that is
        // blocked on the network.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("업데이트 다운로드 중")
                .setMessage("파일과 서명자를 검사하고 있습니다.")
                .setCancelable(false)
                .setNegativeButton("취소", (d, w) -> { cancel = true; disconnect(); })
                .show();
        File directory = new File(activity.getCacheDir(), "updates");
        File temporary = new File(directory, "download.part");
        // update.apk is the same path that clearStaged deletes and that the FileProvider URI is
        // built from.
        File output = new File(directory, "update.apk");
        executor.execute(() -> {
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("캐시를 만들지 못했습니다.");
                HttpsURLConnection active = open(release.url);
                try (InputStream input = active.getInputStream(); FileOutputStream target = new FileOutputStream(temporary)) {
                    // getContentLengthLong returns -1 when the server gives no length; otherwise
                    // the length must equal the manifest's byte count.
                    long declared = active.getContentLengthLong();
                    UpdatePolicy.require(declared == -1 || declared == release.bytes, "파일 크기가 다릅니다.");
                    byte[] buffer = new byte[32 * 1024];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // total grows with each chunk, and the loop stops once it passes the
                        // manifest size: with bytes = 1000, a running total of 1024 throws. A
                        // short file is not caught here; verify receives its real length.
                        if (closed || cancel || (total += read) > release.bytes) throw new IllegalStateException("다운로드가 중단되었습니다.");
                        target.write(buffer, 0, read);
                    }
                } finally {
                    active.disconnect();
                    connection = null;
                }
                verify(temporary, release);
                // update.apk is written only by this rename, after verify has returned, and any
                // failure leaves only download.part, which the catch deletes.
                if (closed || cancel || !temporary.renameTo(output)) throw new IllegalStateException("다운로드가 중단되었습니다.");
                apk = output;
                pending = release;
                // Persisted so that the installer result and the next start can judge the outcome
                // after the process restarts.
                activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("staged_version", release.version).apply();
                ui(() -> {
                    dialog.dismiss();
                    busy.set(false);
                    requestInstall();
                });
            } catch (Exception e) {
                temporary.delete();
                busy.set(false);
                ui(() -> {
                    dialog.dismiss();
                    // A user cancel dismisses the dialog without an error message.
                    if (!cancel) notice("업데이트 검증에 실패했습니다. 기존 앱을 유지합니다. 다시 시도해 주세요.", true);
                });
            }
        });
    }

    private void requestInstall() {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity).setTitle("업데이트 설치 허용")
                    .setMessage("Android 설정에서 TT-Result의 앱 설치를 허용한 뒤 돌아오세요. 설치 여부는 직접 확인합니다.")
                    .setNegativeButton("나중에", (d, w) -> { })
                    .setPositiveButton("설정 열기", (d, w) -> {
                        try {
                            // Set before startActivity and reset if it throws, so resume never
                            // waits on settings that did not open.
                            waitingPermission = true;
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException e) {
                            waitingPermission = false;
                            notice("앱 설치 설정을 열지 못했습니다.", true);
                        }
                    }).show();
            return;
        }
        verifyAndInstall();
    }

    private void verifyAndInstall() {
        // The APK waits in the cache while the user visits settings, so it is hashed and checked
        // again right before the installer sees it.
        if (closed || pending == null || apk == null || !busy.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                verify(apk, pending);
                ui(() -> {
                    busy.set(false);
                    try {
                        // FileProvider throws IllegalArgumentException for a file outside its
                        // configured paths; the catch below handles it.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("TT-Result 업데이트", uri));
                        // Set before launch so that check stays blocked until the result callback
                        // clears it.
                        waitingInstaller = true;
                        installer.launch(intent);
                    } catch (RuntimeException e) {
                        waitingInstaller = false;
                        clearStaged();
                        notice("Android 설치 화면을 열지 못했습니다. 기존 앱은 유지됩니다.", true);
                    }
                });
            } catch (Exception e) {
                busy.set(false);
                ui(() -> notice("업데이트 파일 재검증에 실패했습니다. 다시 다운로드해 주세요.", true));
            }
        });
    }

    /**
     * Hashes the file with SHA-256 in 32 KiB chunks, stopping on close or cancel. Its length and
     * hex hash go to UpdatePolicy.file, its version name must equal the manifest's, and then its
     * package name, versions and signer set, together with the installed app's, go to
     * UpdatePolicy.archive.
     */
    private void verify(File file, Release release) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (closed || cancel) throw new IllegalStateException("검증이 중단되었습니다.");
                digest.update(buffer, 0, read);
            }
        }
        UpdatePolicy.file(file.length(), hex(digest.digest()), release.bytes, release.hash);
        // API 28 and later use signing certificates; older versions fall back to the legacy
        // signatures field.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flag);
        UpdatePolicy.require(archive != null, "설치 파일을 읽을 수 없습니다.");
        UpdatePolicy.require(release.name.equals(archive.versionName), "설치 파일의 버전명이 다릅니다.");
        PackageInfo current = installed();
        UpdatePolicy.archive(archive.packageName, version(archive), release.version,
                version(current), signers(archive), signers(current));
    }

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), flag);
    }

    /**
     * Returns the full long version code on API 28 and later, otherwise the int versionCode.
     */
    private static long version(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Builds a set of SHA-256 hex digests, one per signer certificate, so two packages can be
     * compared without regard to order; null signatures give an empty set.
     */
    private static Set<String> signers(PackageInfo packageInfo) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
        Set<String> values = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures) {
            values.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return values;
    }

    /**
     * Lowercase, two characters per byte: the bytes 0x0A, 0xFF become "0aff".
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte next : value) builder.append(String.format(Locale.ROOT, "%02x", next & 0xff));
        return builder.toString();
    }

    /**
     * Actions are dropped once closed is set or the activity is finishing or destroyed, so no
     * dialog or toast is shown on a dead window.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    /**
     * Deletes the staged APK and the persisted version, so neither the installer callback nor the
     * startup check finds it again.
     */
    private void clearStaged() {
        pending = null;
        apk = null;
        new File(activity.getCacheDir(), "updates/update.apk").delete();
        activity.getPreferences(Context.MODE_PRIVATE).edit().remove("staged_version").apply();
    }

    private void notice(String message, boolean manual) {
        if (manual) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void disconnect() {
        // Reads the volatile field once, so the worker clearing it between the null test and the
        // call cannot cause a NullPointerException.
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    /**
     * closed is set first so that worker loops and queued UI actions stop; shutdownNow then
     * interrupts the worker and drops queued tasks.
     */
    void close() {
        closed = true;
        disconnect();
        executor.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Holds the manifest fields; the constructor passes them to UpdatePolicy.release, and a
     * missing key throws a JSONException that check catches.
     */
    private static final class Release {
        final long version;
        final String name;
        final String url;
        final String hash;
        final long bytes;

        Release(JSONObject json) throws Exception {
            version = json.getLong("version_code");
            name = json.getString("version_name");
            url = json.getString("apk_url");
            hash = json.getString("sha256");
            bytes = json.getLong("bytes");
            UpdatePolicy.release(json.getString("package"), version, name, url, hash, bytes);
        }
    }
}
