package com.zenlevex.skapi.piv;

/**
 * When the card asks for a touch before a key is used. value is the byte sent under tag 0xAB
 * when a key is generated or imported; DEFAULT sends no tag, leaving the card's own default.
 */
public enum TouchPolicy {
    DEFAULT(0),
    NEVER(1),
    ALWAYS(2),
    // A touch stays valid for a short while, so nearby uses need no new touch
    CACHED(3),
    ;

    public final int value;

    TouchPolicy(int value) {
        this.value = value;
    }
}
