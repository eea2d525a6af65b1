package com.cylenex.util;

import java.io.File;

/**
 * Path glob matching. "**" matches any number of whole segments, including none. "*" matches any
 * run of characters inside one segment, and "?" matches exactly one character.
 */
public class GlobMatcher {
    
    public static boolean matches(String glob, String str, boolean caseSensitive) {
        String[] globSegments = splitPath(glob);
        String[] segs = splitPath(str);
        return match(globSegments, segs, caseSensitive);
    }
    
    
    /**
     * Segments are matched from the front up to the first "**", then from the back up to the last
     * one. Each run between "**"s is then placed at its leftmost fit in what remains. Any glob
     * segments left over must all be "**".
     */
    static boolean match(String[] globSegments, String[] segs, boolean caseSensitive) {
        int p1 = 0;                                     // indices for globSegments
        int pm = globSegments.length - 1;         
        int p2 = 0;                                     // indices for segs
        int pn = segs.length - 1;
        while (p1 <= pm && p2 <= pn) {
            String seg1 = globSegments[p1];             // segment in globSegments
            if (seg1.equals("**")) {
                break;
            }
            if (!matchSegment(seg1, segs[p2], caseSensitive)) {
                return false;
            }
            p1++;
            p2++;
        }
        if (p2 > pn) {                              // all segments for the string have been matched, end loop
            for (int i = p1; i <= pm; i++) {
                if (!globSegments[i].equals("**")) {
                    return false;
                }
            }
            return true;
        } else if (p1 > pm) {                        // all segments for glob have been matched, end loop
            return false;
        }
        // match segments from the end of glob and string
        while ((p1 <= pm) && (p2 <= pn)) {
            String seg1 = globSegments[pm];
            if (seg1.equals("**")) {
                break;
            }
            if (!matchSegment(seg1, segs[pn], caseSensitive)) {
                return false;
            }
            pm--;
            pn--;
        }
        if (p2 > pn) {
            for (int i = p1; i <= pm; i++) {
                if (!globSegments[i].equals("**")) {
                    return false;
                }
            }
            return true;
        }
        // we have matched all segments up to the first occurrence of "**" from the front.
        // try to match the remaining segments in glob with each shift in str.
        while (p1 != pm && p2 <= pn) {
            // look for the next occurrence of "**" in pattern
            int longestSubPatternLength = -1;   // match substring between "**" in glob
            int shiftedTestsIdx = -1;
            // At this point both globSegments[p1] and globSegments[pm] are "**".
            int anchorStart = p1 + 1;
            int anchor = -1;
            for (int i = anchorStart; i <= pm; i++) {
                if (globSegments[i].equals("**")) {
                    anchor = i;
                    break;
                }
            }
            // Adjacent "**" segments behave as one, so the extra one is skipped.
            if (anchor == anchorStart) {
                p1++;
                continue;
            }
            longestSubPatternLength = anchor - p1 - 1;
            int shiftLimit = pn - p2 - longestSubPatternLength + 1;
            for (int shift = 0; shift <= shiftLimit; shift++) {
                boolean found = true;
                for (int testIdx = 0; testIdx < longestSubPatternLength; testIdx++) {
                    String pat1 = globSegments[p1 + testIdx + 1];
                    String str1 = segs[p2 + shift + testIdx];
                    if (!matchSegment(pat1, str1, caseSensitive)) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    // The leftmost fit is enough, because later runs can still be placed anywhere
                    // to its right.
                    shiftedTestsIdx = p2 + shift;
                    break;
                }
            }
            if (shiftedTestsIdx == -1) {
                return false;
            } else {
                // The closing "**" becomes the opening one of the next run.
                p1 = anchor;
                p2 = shiftedTestsIdx + longestSubPatternLength;
            }
        }
        // the str has been exhausted. all remaining segments in the glob must be "**"
        for (int i = p1; i <= pm; i++) {
            if (!globSegments[i].equals("**")) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Matches one segment. '*' matches any run including the empty one, and '?' matches one
     * character. There is no escape character.
     */
    public static boolean matchSegment(String glob, String str, boolean caseSensitive) {
        char[] pat = glob.toCharArray();
        int patEnd = pat.length - 1;
        int p = 0;
        char[] t = str.toCharArray();
        int strEnd = t.length - 1;
        int s = 0;
        boolean noWildCard = true;
        for (int i = 0; i < pat.length; i++) {
            if (pat[i] == '*') {
                noWildCard = false;
                break;
            }
        }
        // Without '*' the lengths must be equal and each character must match, with '?' matching
        // any character.
        if (noWildCard) {
            if (patEnd == strEnd) {
                for (int idx = 0; idx <= patEnd; idx++) {
                    char patCh = pat[idx];
                    if (patCh == '?') {
                        continue;
                    }
                    if (charMisMatch(caseSensitive, patCh, t[idx])) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        // A one-character pattern containing '*' is "*", which matches anything, including "".
        if (patEnd == 0) {
            return true;
        }
        // match substring before the first '*' from the front
        while (true) {
            char patCh = pat[p];
            if (patCh == '*' || s > strEnd) {
                break;
            }
            if (patCh != '?') {
                if (charMisMatch(caseSensitive, patCh, t[s])) {
                    return false;
                }
            }
            p++;
            s++;
        }
        // The string is used up, so the rest of the pattern may only be '*'. For example, "ab*"
        // matches "ab".
        if (s > strEnd) {
            return isAllStars(pat, p, patEnd);
        }
        // match substring after the last '*' from the end
        while (true) {
            char patCh = pat[patEnd];
            if (patCh == '*' || s > strEnd) {
                break;
            }
            if (patCh != '?') {
                if (charMisMatch(caseSensitive, patCh, t[strEnd])) {
                    return false;
                }
            }
            patEnd--;
            strEnd--;
        }
        // The prefix and suffix have covered the string, so only '*' may remain between them.
        if (s > strEnd) {
            return isAllStars(pat, p, patEnd);
        }
        // we're here because pat[patEnd] == '*' so we must match pattern substring between pairs of '*'
        while (p != patEnd && s <= strEnd) {
            int longestSubPatternLength = -1;   // match substring between '*' characters in the pattern
            int shiftedTestsIdx = -1;
            int anchorStart = p + 1;
            int anchor = -1;
            for (int i = anchorStart; i <= patEnd; i++) {
                if (pat[i] == '*') {
                    anchor = i;
                    break;
                }
            }
            // Consecutive '*' characters act as one.
            if (anchor == anchorStart) {
                p++;
                continue;
            }
            // Shifts run from 0 to tLen - length, the last start where the subpattern still fits.
            // With 5 characters left and a 2-character subpattern, starts 0..3 are tried.
            longestSubPatternLength = anchor - p - 1;
            // subPattern: indexes in [p+1, anchor-1]
            //   subPatternLength: anchor-1 - (p+1) + 1 = anchor - p - 1
            int tLen = strEnd - s + 1;  
            // try to match subPattern against substring in t starting
            //   at s, with increasing shifts
            for (int shift = 0; shift <= tLen - longestSubPatternLength; shift++) {
                boolean found = true;
                for (int testIdx = 0; testIdx < longestSubPatternLength; testIdx++) {
                    char patc = pat[p + testIdx + 1];
                    if (patc == '?') {
                        continue;
                    }
                    char tc = t[s + shift + testIdx]; 
                           //   subPattern occupies [p+1, anchor - 1]
                           // therefore the test index = shift + (0,1,2,...,(anchor - 1) - (p+1))
                           //   which is shift + (0,1,2,..., anchor - p - 2)
                    if (charMisMatch(caseSensitive, patc, tc)) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    shiftedTestsIdx = s + shift;
                    break;
                }
            }
            if (shiftedTestsIdx == -1) {
                return false;
            } else {  //  found match, advance p and s
                p = anchor;
                // The next search starts right after the matched text, so matches never overlap.
                s = shiftedTestsIdx + longestSubPatternLength;
            }
        }
        return isAllStars(pat, p, patEnd);
    }
    
    // check that all characters in pattern between indices i and j (inclusive) are '*'
    private static boolean isAllStars(char[] pattern, int i, int j) {
        for(int idx = i; idx <= j; idx++) {
            if(pattern[idx] != '*') {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive matching compares single characters after upper-casing each one.
     */
    private static boolean charMisMatch(boolean caseSensitive, char patCh, char strCh) {
        return caseSensitive ? 
                ! (patCh == strCh)
                : ! (Character.toUpperCase(patCh) == Character.toUpperCase(strCh));
    }
    
    /**
     * Empty segments from leading, doubled or trailing separators are dropped, so "a//b/" gives
     * ["a","b"]. Relative paths are split only on File.separatorChar. Absolute paths first have
     * '/' and '\\' normalized by splitRoot.
     */
    static String[] splitPath(String path) {
        boolean bAbs = isAbsolutePath(path);
        String[] split = null;
        String pathRoot = null;
        if (bAbs) {
            String[] splitRes = GlobMatcher.splitRoot(path);
            pathRoot = splitRes[0];
            path = splitRes[1];
        }
        char sep = File.separatorChar;
        int len = path.length();
        // The first pass only counts segments so the array can be sized exactly.
        int count = 0;
        int p = 0;
        for (int i = 0; i < len; i++) {
            if (path.charAt(i) == sep) {
                if (p != i) {
                    count++;
                }
                p = i + 1;
            }
        }
        if (p != len) {
            count++;
        }
        split = new String[count + (pathRoot == null ? 0 : 1)];
        int j = 0;
        if (pathRoot != null) {
            split[j++] = pathRoot;
        }
        p = 0;
        for (int i = 0; i < len; i++) {
            if (path.charAt(i) == sep) {
                if (p != i) {
                    split[j++] = path.substring(p, i);
                }
                p = i + 1;
            }
        }
        if (p != len) {
            split[j++] = path.substring(p);
        }
        return split;
    }
    
    /**
     * Report if a given path is an absolute path or not.
     *
     * @param path The file path to check
     * @return Whether the path is absolute or not.
     */
    public static boolean isAbsolutePath(final String path) {
        // Either '/' or '\\' at the start makes a path absolute. An empty path is relative.
        boolean ret = false;
        if (path.length() != 0) {
            char sep = File.separatorChar;
            String res = path.replace('/', sep);
            res = res.replace('\\', sep);
            char pre = res.charAt(0);
            ret = pre == sep;
        }
        return ret;
    }

    /**
     * Extracts and returns the path root in a String array.
     *
     * @param path Path to be split
     * @return String array containing the root in spot 0 and the rest in the
     * remaining spaces.
     * @throws Error When the path is not absolute
     */
    public static String[] splitRoot(final String path) {
        String root, rest;
        char sep = File.separatorChar;
        String pathNorm = path.replace('/', sep);
        pathNorm = pathNorm.replace('\\', sep);

        boolean bAbs = isAbsolutePath(pathNorm);
        if (!bAbs) {
            throw new Error(pathNorm + " is not an absolute path");
        }

        // A leading double separator takes the root up to and including the separator after the
        // share name. For example, "//srv/share/x" gives root "//srv/share/" and rest "x". If that
        // separator is absent, the whole path is the root and the rest is empty.
        if (pathNorm.length() > 1 && pathNorm.charAt(1) == File.separatorChar) {
                int idx = pathNorm.indexOf(sep, pathNorm.indexOf(sep, 2) + 1);
                if (idx > 2) {
                    root = pathNorm.substring(0, idx + 1);
                } else {
                    root = pathNorm;
                }
                rest = pathNorm.substring(root.length());
            } else {
                // Otherwise the root is the single leading separator.
                root = File.separator;
                rest = pathNorm.substring(1);
            }
        return new String[] { root, rest };
    }
}
