package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * The type of player to use for remote URLs.
 */
public enum PlayerType {
    STREAM
}
