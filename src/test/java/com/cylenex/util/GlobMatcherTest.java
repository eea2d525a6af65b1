/*
 * Checks GlobMatcher.matches(pattern, path, flag) against absolute paths. "*" and "?" stay within
 * one "/"-separated segment, and "**" spans zero or more whole segments. A true third argument
 * makes matching case-sensitive: *.JPG matches b.jpg only when it is false.
 */
package com.cylenex.util;

import static com.cylenex.util.GlobMatcher.matches;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exclude-pattern matching that the sync applies to local and remote paths. */
public class GlobMatcherTest {

    @Test
    public void starAndQuestionMarkStayInsideOneSegment() {
        assertTrue(matches("**/*.tmp", "/storage/emulated/0/Sync/a.tmp", false));
        assertFalse(matches("**/*.tmp", "/storage/emulated/0/Sync/a.tmp.txt", false));
        assertTrue(matches("/Sync/*", "/Sync/a", false));
        assertFalse(matches("/Sync/*", "/Sync/sub/a", false));
        // "?" stands for exactly one character, so file1 matches and neither file10 nor file.txt
        // does.
        assertTrue(matches("**/file?.txt", "/a/file1.txt", false));
        assertFalse(matches("**/file?.txt", "/a/file10.txt", false));
        assertFalse(matches("**/file?.txt", "/a/file.txt", false));
        // The literal parts must appear in pattern order: aXXbYc has a, b and c in order, and
        // aXXcYb does not.
        assertTrue(matches("**/a*b*c", "/x/aXXbYc", false));
        assertFalse(matches("**/a*b*c", "/x/aXXcYb", false));
        assertTrue(matches("**/*.JPG", "/DCIM/b.jpg", false));
        assertFalse(matches("**/*.JPG", "/DCIM/b.jpg", true));
    }

    @Test
    public void doubleStarSpansAnyNumberOfWholeSegments() {
        // A trailing ** may match no segments, so the cache folder itself matches as well as what
        // lies below it.
        assertTrue(matches("**/cache/**", "/a/cache", false));
        assertTrue(matches("**/cache/**", "/a/b/cache/c/d", false));
        // A segment must match whole, so cachex is not taken for cache.
        assertFalse(matches("**/cache/**", "/a/cachex/d", false));
        assertTrue(matches("/sdcard/**/*.jpg", "/sdcard/x.jpg", false));
        assertTrue(matches("/sdcard/**/*.jpg", "/sdcard/a/b/x.jpg", false));
        assertFalse(matches("/sdcard/**/*.jpg", "/other/a/x.jpg", false));
        assertTrue(matches("**/a/**/b/*.txt", "/x/a/y/z/b/c.txt", false));
        assertFalse(matches("**/a/**/b/*.txt", "/x/b/y/a/c.txt", false));
        // Both ** match zero segments here.
        assertTrue(matches("**/**/x", "/x", false));
        // doubled and trailing separators make no empty segments
        assertTrue(matches("**/sub/*.tmp", "/Sync//sub/a.tmp", false));
        assertTrue(matches("/Sync/sub/", "/Sync/sub", false));
    }
}
