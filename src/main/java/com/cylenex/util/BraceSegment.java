/*
 * Replaces the two characters at its computed offset with a single "{", so it counts as one
 * character for the segments after it.
 */
package com.cylenex.util;

import android.text.SpannableStringBuilder;

import java.util.Map;

class BraceSegment extends Segment {

    BraceSegment(Segment prev) {  
        super(prev);  
    }  
 
    @Override
    void apply(SpannableStringBuilder sb, Map<String, CharSequence> params) {  
        final int ofs = offset();  
        sb.replace(ofs, ofs + 2, "{");  
    }  
 
    @Override
    int length() {  
        return 1;  
    }  
}
