/*
 * Splits the pattern once, at construction, into a chain of segments: literal runs kept as
 * lengths, "{{" escapes and named placeholders. format copies the pattern into a new
 * SpannableStringBuilder and lets each segment, head first, apply itself with the values gathered
 * by put. Since each call makes a new builder, a template can be formatted again after put
 * replaces a value.
 */
package com.cylenex.util;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A text with named placeholders such as "{cloud_name}". "{{" stands for a literal "{". A "{"
 * without a closing "}" is kept as text.
 */
public class TextTemplate {
    private final String pattern;
    private final Segment head;
    private final Map<String, CharSequence> values = new HashMap<String, CharSequence>();

    public TextTemplate(String pattern) {
        this.pattern = pattern;
        this.head = parse(pattern);
    }

    public static TextTemplate from(Context context, int resId) {
        return new TextTemplate(context.getString(resId));
    }

    public TextTemplate put(String key, CharSequence value) {
        values.put(key, value);
        return this;
    }

    /**
     * Every placeholder needs a value.
     */
    public CharSequence format() {
        SpannableStringBuilder sb = new SpannableStringBuilder(pattern);
        for (Segment s = head; s != null; s = s.next) {
            s.apply(sb, values);
        }
        return sb;
    }

    /**
     * Returns the first segment; each segment links itself after the one before.
     */
    private static Segment parse(String pattern) {
        Segment head = new LiteralSegment(null, 0);
        Segment last = head;
        int literalStart = 0;
        int i = 0;
        while (i < pattern.length()) {
            int close = pattern.indexOf('}', i);
            // close > i + 1 needs at least one character before the first later "}", so "{}" stays
            // text, and the name runs to that first "}".
            if (pattern.startsWith("{{", i) || (pattern.charAt(i) == '{' && close > i + 1)) {
                last = new LiteralSegment(last, i - literalStart);
                if (pattern.startsWith("{{", i)) {
                    last = new BraceSegment(last);
                    i += 2;
                } else {
                    last = new NamedSegment(last, pattern.substring(i + 1, close));
                    i = close + 1;
                }
                literalStart = i;
            } else {
                i++;
            }
        }
        // For "Hi {name}!" the loop adds a literal of length 3 and the name, and this call adds
        // the trailing literal of length 10 - 9 = 1; an empty pattern gives two zero-length
        // literals.
        new LiteralSegment(last, pattern.length() - literalStart);
        return head;
    }
}
