/*
 * Unit tests of UpdatePolicy's checks, each of which throws IllegalArgumentException with a
 * message for the user; refused asserts the exact message. release checks the manifest fields,
 * file compares the downloaded size and hash with the expected ones, and archive compares the
 * parsed package, version codes and signers with the release and the installed app.
 */
package kr.rensavo.ttresult.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class UpdatePolicyTest {
    private static final String PACKAGE = UpdatePolicy.PACKAGE;
    private static final String URL = UpdatePolicy.BASE + "TT-Result-Viewer-0.3-pilot.apk";
    /**
     * 64 lowercase hex digits, the form a SHA-256 hex digest takes.
     */
    private static final String SHA = "0123456789abcdef".repeat(4);

    private static void refused(String message, ThrowingRunnable check) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, check).getMessage());
    }

    @Test
    public void releaseTakesOnlyThisPackageFromTheDownloadFolder() {
        // MAX_BYTES is accepted as an upper bound.
        UpdatePolicy.release(PACKAGE, 3, "0.3", URL, SHA, UpdatePolicy.MAX_BYTES);
        refused("업데이트 패키지명이 다릅니다.", () -> UpdatePolicy.release("kr.rensavo.other", 3, "0.3", URL, SHA, 1));
        // Version names such as "3", "0.3-beta", five-part names and null are all refused.
        for (String version : new String[] {"3", "0.3-beta", "0.3.1.2.5", null}) {
            refused("업데이트 버전이 잘못되었습니다.", () -> UpdatePolicy.release(PACKAGE, 3, version, URL, SHA, 1));
        }
        refused("업데이트 버전이 잘못되었습니다.", () -> UpdatePolicy.release(PACKAGE, 0, "0.3", URL, SHA, 1));
        // The URL must lie under BASE, with https on the default port and no user info, query,
        // fragment, other file name or dot-dot step.
        for (String url : new String[] {URL.replace("https:", "http:"), URL.replace("viewer.example", "other.example"),
                URL.replace("viewer.example", "viewer.example:443"), URL.replace("https://", "https://user@"),
                URL + "?v=3", URL + "#top", UpdatePolicy.BASE + "other.apk", UpdatePolicy.BASE + "../TT-Result-Viewer-0.3-pilot.apk"}) {
            refused("허용된 업데이트 주소가 아닙니다.", () -> UpdatePolicy.release(PACKAGE, 3, "0.3", url, SHA, 1));
        }
        // A space makes the URL unparseable; only the exception type is fixed here, not its
        // message.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.release(PACKAGE, 3, "0.3", URL + " x", SHA, 1));
        // Uppercase, 63 digits and null are all refused, so the hash must match exactly.
        for (String sha : new String[] {SHA.toUpperCase(), SHA.substring(1), null}) {
            refused("업데이트 해시가 잘못되었습니다.", () -> UpdatePolicy.release(PACKAGE, 3, "0.3", URL, sha, 1));
        }
        // Sizes 0 and MAX_BYTES + 1 are refused.
        for (long size : new long[] {0, UpdatePolicy.MAX_BYTES + 1}) {
            refused("업데이트 파일 크기가 잘못되었습니다.", () -> UpdatePolicy.release(PACKAGE, 3, "0.3", URL, SHA, size));
        }
    }

    @Test
    public void fileAndArchiveMustMatchTheReleaseAndTheInstalledApp() {
        UpdatePolicy.file(10, SHA, 10, SHA);
        refused("업데이트 파일 검증에 실패했습니다.", () -> UpdatePolicy.file(11, SHA, 10, SHA));
        // The hash comparison is case-sensitive.
        refused("업데이트 파일 검증에 실패했습니다.", () -> UpdatePolicy.file(10, SHA.toUpperCase(), 10, SHA));
        Set<String> signer = Set.of("a");
        // The arguments are the archive's package and version code, the release's version code,
        // the installed version code, then the archive's and the installed signers.
        UpdatePolicy.archive(PACKAGE, 6, 6, 5, signer, Set.of("a"));
        refused("다른 앱의 설치 파일입니다.", () -> UpdatePolicy.archive("kr.rensavo.other", 6, 6, 5, signer, signer));
        // Version 5 is not newer than the installed 5.
        refused("새 버전의 설치 파일이 아닙니다.", () -> UpdatePolicy.archive(PACKAGE, 5, 5, 5, signer, signer));
        // The archive's 7 does not match the release's 6.
        refused("새 버전의 설치 파일이 아닙니다.", () -> UpdatePolicy.archive(PACKAGE, 7, 6, 5, signer, signer));
        refused("기존 앱과 서명자가 다릅니다.", () -> UpdatePolicy.archive(PACKAGE, 6, 6, 5, signer, Set.of("b")));
        // Empty signer sets are refused even though they are equal.
        refused("기존 앱과 서명자가 다릅니다.", () -> UpdatePolicy.archive(PACKAGE, 6, 6, 5, Set.of(), Set.of()));
    }
}
