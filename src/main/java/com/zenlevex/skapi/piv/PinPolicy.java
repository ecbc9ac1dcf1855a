package com.zenlevex.skapi.piv;

/**
 * When the card asks for the PIN before a key is used. value is the byte sent under tag 0xAA
 * when a key is generated or imported; DEFAULT sends no tag, leaving the card's own default.
 */
public enum PinPolicy {
    DEFAULT(0),
    NEVER(1),
    ONCE(2),
    ALWAYS(3),
    ;

    public final int value;

    PinPolicy(int value) {
        this.value = value;
    }
}
