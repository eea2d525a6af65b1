/*
 * Chains text segments, each linked to the one before and after it. A segment's offset is the sum
 * of all earlier segments' lengths, so segments must be applied from front to back.
 */
package com.cylenex.util;

import android.text.SpannableStringBuilder;

import java.util.Map;

abstract class Segment {  
    private final Segment prev;  
    Segment next;  
 
    protected Segment(Segment prev) {  
        this.prev = prev;  
        if(null != prev) {  
            prev.next = this;  
        }  
    }  
 
    final int offset() {  
        return null == prev ? 0 : prev.offset() + prev.length();  
    }  
 
    abstract void apply(SpannableStringBuilder sb, Map<String, CharSequence> params);  
 
    abstract int length();  
}
