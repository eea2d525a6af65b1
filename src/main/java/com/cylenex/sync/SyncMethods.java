/*
 * Maps sync method codes to list positions and display names and sorts codes into those acting on
 * the cloud side or the local side. Code 0 counts as both. The order of methodCodes must match the
 * displaySyncMethods string array that getDisplayName indexes. The short list is the pair offered
 * when not all methods are used.
 */
package com.cylenex.sync;

import android.content.Context;
import android.content.res.Resources;

public class SyncMethods {
	private static final int[] methodCodes = { 
		0, 
		10, 
		11, 
		12, 
		20, 
		21, 
		22
	};

	private static final int[] defaultMethodCodes = {
		10,
		12,
	};
	
	public static boolean isCloudMethod(int syncMethod) {
		return syncMethod == 0
			|| syncMethod == 20
		|| syncMethod == 22
			|| syncMethod == 21;
	}
	
	public static boolean isLocalMethod(int syncMethod) {
		return syncMethod == 0
			|| syncMethod == 10
			|| syncMethod == 12
			|| syncMethod == 11;
	}
	
	public static int indexToCode(int index, boolean useAllMethods) {
		int[] codes = useAllMethods ? methodCodes : defaultMethodCodes;
		// An out-of-range index falls back to the first entry: 0 for the full list, 10 for the
		// short one.
		return codes[index >= 0 && index < codes.length ? index : 0];
	}
	
	public static int codeToIndex(int code, boolean useAllMethods) {
		int[] codes = useAllMethods ? methodCodes : defaultMethodCodes;
		// For example, 12 is at index 3 in the full list and 1 in the short one, while 20 is
		// absent from the short list and gives -1.
		for (int i = 0; i < codes.length; i++) {
			if (code == codes[i])
				return i;
		}
		return -1;
	}
	
    public static String getDisplayName(Context context, int syncMethod) {
        Resources resources = context.getResources();
        String[] displaySyncMethods = resources.getStringArray(com.cylenex.onesync.R.array.displaySyncMethods);

        int index = SyncMethods.codeToIndex(syncMethod, true);
        // An unknown code, or a string array shorter than the code list, gives an empty name.
        if (index < 0 || index >= displaySyncMethods.length)
            return "";
        
	    return displaySyncMethods[index];
	}
}
