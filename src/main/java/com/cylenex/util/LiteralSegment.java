/*
 * Marks a fixed-width run of plain text that stays unchanged in the builder. Its only job is to
 * add its width to the offsets of later segments.
 */
package com.cylenex.util;

import android.text.SpannableStringBuilder;

import java.util.Map;

class LiteralSegment extends Segment {  
    private final int width;  
 
    LiteralSegment(Segment prev, int width) {  
        super(prev);  
        this.width = width;  
    }

    @Override
    void apply(SpannableStringBuilder sb, Map<String, CharSequence> params) {
    }

	@Override
	int length() {  
        return width;  
    }  
 
}
