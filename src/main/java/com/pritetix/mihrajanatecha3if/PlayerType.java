package com.pritetix.mihrajanatecha3if;

/** How the player gets a podcast's episodes: streamed as it plays. */
public enum PlayerType {
    STREAM
}
