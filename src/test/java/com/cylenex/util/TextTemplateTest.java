/*
 * Checks TextTemplate substitution under Robolectric through format(), which puts alternating key
 * and value arguments into a template and returns the formatted text as a String.
 */
package com.cylenex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextTemplateTest {

    private static String format(String pattern, String... keysAndValues) {
        TextTemplate template = new TextTemplate(pattern);
        // Needs an even number of arguments; with an odd number, the last key reads past the end
        // of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            template.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return template.format().toString();
    }

    @Test
    public void placeholdersTakeTheirValuesWhateverTheirLength() {
        assertEquals("OneDrive delete", format("{cloud_name} delete", "cloud_name", "OneDrive"));
        // Replacement lengths differ from the placeholder lengths: {x} (3 characters) becomes
        // 12345 (5) and {y} becomes "-" (1), giving a12345b-c.
        assertEquals("a12345b-c", format("a{x}b{y}c", "x", "12345", "y", "-"));
        assertEquals("ab", format("a{long_key}b", "long_key", ""));
        assertEquals("x x", format("{k} {k}", "k", "x"));
    }

    @Test
    public void doubledBraceIsOneBraceAndLoneBracesStay() {
        // "{{" becomes "{" and the "x}" after it stays literal, so only the second {x} is
        // replaced.
        assertEquals("{x} is X", format("{{x} is {x}", "x", "X"));
        assertEquals("{ and {", format("{{ and {{"));
        assertEquals("a { b", format("a { b"));
        assertEquals("{} stays", format("{} stays"));
    }
}
