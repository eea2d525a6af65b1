// Stand-in for the Mobile Ads SDK's banner view: an empty view (usable in layouts) that never
// gets an ad; each load tells the listener it failed with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Needs no ad size or ad unit id, whereas the Mobile Ads SDK throws without them.
     */
    public void loadAd(AdRequest request) {
        final AdListener current = listener;
        if (current != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    current.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            });
        }
    }
}
