/*
 * Because the ordinal travels in an extra, reordering these constants changes what an already-sent
 * value means.
 */
package com.galbetra.FrasesDeLluvia;

/**
 * How the audio service plays. The ordinal is the PLAYER_TYPE extra: the audio screens send 0,
 * AUDIO, their playlist player; STREAM plays one live stream.
 */
public enum PlayerType {
    AUDIO, STREAM
}
