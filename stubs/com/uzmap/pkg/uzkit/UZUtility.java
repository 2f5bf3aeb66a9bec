// Stand-in for the hybrid-app engine's utilities.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;

public class UZUtility {
    public static int dipToPix(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
