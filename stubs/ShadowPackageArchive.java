/*
 * Stand-in for the device's package parser: a Robolectric shadow of the package manager's
 * getPackageArchiveInfo. The framework's signature verifier cannot run on the JVM, so this parses
 * the archive as the framework does with flags 0 and takes its signers from the APK's JAR
 * signature; an unsigned or unreadable archive gives null, as on a device. Registered for every
 * Robolectric run in src/test/resources/robolectric.properties.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageArchive extends ShadowApplicationPackageManager {
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null) return null;
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // A JAR entry's certificates are known only once it has been read to its end.
            try (InputStream input = jar.getInputStream(entry)) {
                input.readAllBytes();
            }
            Certificate[] certificates = entry.getCertificates();
            if (certificates == null) return null;
            Signature[] signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) signatures[i] = new Signature(certificates[i].getEncoded());
            info.signingInfo = new SigningInfo();
            Shadow.<ShadowSigningInfo>extract(info.signingInfo).setSignatures(signatures);
            return info;
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
    }
}
