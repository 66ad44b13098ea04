package com.evviTro;

/**
 * How tracks are played.
 */
public enum PlayerType {
    STREAM
}
