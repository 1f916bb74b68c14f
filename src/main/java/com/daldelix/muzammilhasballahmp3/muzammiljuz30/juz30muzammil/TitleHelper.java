package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Context;

/**
 * The title put into the share text when there is no track to name.
 */
final class TitleHelper {

    /**
     * The app's name. The screens pass -1 (no screen of their own); every index gets this title.
     */
    static String getTitle(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
