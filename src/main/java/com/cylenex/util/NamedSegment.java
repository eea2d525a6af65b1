/*
 * Puts a parameter's value in place of its key plus two surrounding characters, at the computed
 * offset. Its length is the value's length, which is only known after apply has run.
 */
package com.cylenex.util;

import android.text.SpannableStringBuilder;

import java.util.Map;

class NamedSegment extends Segment {  
    private final String key;  
    private CharSequence value;  
 
    NamedSegment(Segment prev, String key) {  
        super(prev);  
        this.key = key;  
    }  
 
    @Override
    void apply(SpannableStringBuilder sb, Map<String, CharSequence> params) {  
        value = params.get(key);  
        final int ofs = offset();  
        sb.replace(ofs, ofs + key.length() + 2, value);  
    }  
 
    @Override
    int length() {  
        return value.length();  
    }  
}
