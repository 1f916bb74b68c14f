package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The values of a Shoutcast server's /7.html page:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(new int[6], "");

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String nowPlaying;

    /**
     * @param values
     *     The six numbers in page order.
     */
    private ShoutcastMetadata(int[] values, String nowPlaying) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.nowPlaying = nowPlaying;
    }

    /**
     * The shared instance that means no metadata; screens test for it by reference.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page, the line inside its body when it has one.
     *
     * @return The metadata, or null when the page is no such line.
     */
    static ShoutcastMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        // The song title may contain commas: it is everything after the sixth one.
        String[] fields = (body.find()? body.group(1): html).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(values, fields[6]);
    }

    /**
     * The song title; "" when there is none.
     */
    String getNowPlaying() {
        return nowPlaying;
    }
}
