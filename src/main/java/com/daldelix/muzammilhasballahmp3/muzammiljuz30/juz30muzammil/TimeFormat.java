package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * Formats a player position or duration in ms as m:ss.
 */
final class TimeFormat {

    static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }
}
