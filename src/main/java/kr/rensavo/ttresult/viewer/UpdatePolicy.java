/*
 * Holds the checks for self-updating, applied in three stages. `release` vets a manifest entry
 * before download, `file` compares the downloaded size and hash with that entry, and `archive`
 * checks the parsed package before install. Every check goes through `require`, so any failure
 * surfaces as an `IllegalArgumentException` carrying a user-facing message.
 */
package kr.rensavo.ttresult.viewer;

import java.net.URI;
import java.util.Set;

final class UpdatePolicy {
    static final String BASE = "https://viewer.example/tt-result-app/assets/downloads/";
    static final String PACKAGE = "kr.rensavo.ttresult.viewer";
    static final String MANIFEST = BASE + "release.json";
    /** 50 MiB. */
    static final long MAX_BYTES = 50L * 1_048_576L;

    static void require(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    static void release(String id, long code, String version, String url,
                        String sha, long size) {
        require(PACKAGE.equals(id), "업데이트 패키지명이 다릅니다.");
        require(code > 0 && version != null && version.matches("[0-9]+(?:\\.[0-9]+){1,3}"),
                "업데이트 버전이 잘못되었습니다.");
        // A malformed URL makes `URI.create` throw `IllegalArgumentException`, the same type
        // `require` throws.
        var uri = URI.create(url);
        // Unlike `MainActivity.allowed`, an explicit port, even 443, is rejected here.
        require("https".equals(uri.getScheme())
                        && "viewer.example".equals(uri.getHost())
                        && uri.getPort() == -1
                        && uri.getUserInfo() == null
                        && uri.getQuery() == null
                        && uri.getFragment() == null
                        && url.startsWith(BASE)
                        && uri.getRawPath().matches(
                        "/tt-result-app/assets/downloads/TT-Result-Viewer-[0-9.]+-pilot\\.apk"),
                "허용된 업데이트 주소가 아닙니다.");
        // Exactly 64 lowercase hex characters; uppercase digests fail.
        require(sha != null && sha.matches("[a-f0-9]{64}"), "업데이트 해시가 잘못되었습니다.");
        require(size > 0 && size <= MAX_BYTES, "업데이트 파일 크기가 잘못되었습니다.");
    }

    static void file(long actual, String actualSha, long expected, String expectedSha) {
        // The comparison is case-sensitive, so the computed digest must also be lowercase hex.
        require(actual == expected && actualSha.equals(expectedSha),
                "업데이트 파일 검증에 실패했습니다.");
    }

    static void archive(String id, long parsedCode, long packageCode, long installedCode,
                        Set<String> updateSigners, Set<String> installedSigners) {
        require(PACKAGE.equals(id), "다른 앱의 설치 파일입니다.");
        // Example: installed 5 with manifest 6 and parsed 6 passes; parsed 5, or parsed 7 against
        // manifest 6, fails.
        require(parsedCode == packageCode && parsedCode > installedCode,
                "새 버전의 설치 파일이 아닙니다.");
        // Rejecting an empty set stops two empty signer sets from counting as a match.
        require(!updateSigners.isEmpty() && updateSigners.equals(installedSigners),
                "기존 앱과 서명자가 다릅니다.");
    }
}
