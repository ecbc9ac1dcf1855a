package com.zenlevex.standin;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Stand-in of the phone's NFC field (a device, not rebuilt): a Robolectric shadow of IsoDep that
 * hands each transceive to the stand-in held to the phone (a key or an OTP card). Taking it away
 * makes every IsoDep report not connected, as a lost tag does.
 */
@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {

    /**
     * Something that answers ISO-DEP frames: a key's APDUs or a card's frames.
     */
    public interface Card {
        byte[] transceive(byte[] command) throws IOException;
    }

    private static volatile Card sHeld;

    /**
     * Holds a stand-in to the phone; deliver its tag as the system would after this.
     */
    public static void hold(Card card) {
        sHeld = card;
    }

    public static void takeAway() {
        sHeld = null;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (sHeld == null) {
            throw new TagLostException("No tag in the field");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return sHeld != null && super.isConnected();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        Card card = sHeld;
        if (card == null || !super.isConnected()) {
            throw new TagLostException("Tag was lost");
        }
        return card.transceive(data);
    }
}
