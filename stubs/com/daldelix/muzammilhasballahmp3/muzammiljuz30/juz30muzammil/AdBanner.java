// A stand-in for the ad service: it shows no ad. The screens' banner layout stays empty.
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBanner {

    /** Would put an ad into the layout; shows none. */
    static void show(Activity activity, LinearLayout layout) {
    }

    /** Would reload the ad; there is none. */
    static void restart() {
    }
}
