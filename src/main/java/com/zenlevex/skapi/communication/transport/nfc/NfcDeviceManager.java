/*
 * Puts an activity into NFC reader mode for type A and B tags and turns each discovered tag into
 * an NfcSession handed to the listener. enable first checks that an adapter exists and is switched
 * on, throwing or opening the system NFC settings otherwise, and only then registers reader mode
 * again; disable removes it. A background thread per tag waits until the session reports
 * disconnected and then reports its removal, so the listener is called from two threads and must
 * be set before a tag arrives.
 */
package com.zenlevex.skapi.communication.transport.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.zenlevex.skapi.communication.exceptions.NfcDisabledException;
import com.zenlevex.skapi.communication.exceptions.NfcNotFoundException;

public class NfcDeviceManager {
    public static final String NFC_SETTINGS_ACTION = "android.settings.NFC_SETTINGS";

    private NfcSessionListener listener;
    private final NfcAdapter adapter;
    private final Context context;

    public NfcDeviceManager(Context context) {
        this.context = context;
        adapter = NfcAdapter.getDefaultAdapter(context);
    }

    public void setListener(NfcSessionListener listener) {
        this.listener = listener;
    }

    public void enable(Activity activity, boolean forceIfDisabled) throws NfcDisabledException, NfcNotFoundException {
        // Reader mode is turned off before being registered with a fresh callback, so any earlier
        // registration on this activity is replaced.
        if (checkAvailability(forceIfDisabled)) {
            disableReaderMode(activity);
            enableReaderMode(activity);
        }
    }

    public void disable(Activity activity) {
        if (adapter == null) return;
        disableReaderMode(activity);
    }

    /**
     * Returns true only when NFC is on; when it is off and forceIfDisabled is set, it opens the
     * settings screen and returns false, so enable does nothing and must be called again once the
     * user has turned NFC on.
     */
    private boolean checkAvailability(boolean forceIfDisabled) throws NfcDisabledException, NfcNotFoundException {
        if (adapter == null) {
            throw new NfcNotFoundException("NFC transport is not available on this device");
        } else if (!adapter.isEnabled() && !forceIfDisabled) {
            throw new NfcDisabledException("Please activate NFC_TRANSPORT");
        }
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(NFC_SETTINGS_ACTION);
            // Needed because context need not be an Activity, and starting an activity from
            // another context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        }
        return true;
    }

    private void enableReaderMode(Activity activity) {
        NfcAdapter.ReaderCallback readerCallback = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                final NfcSession session = new NfcSession(tag);
                listener.onSessionReceived(session);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls isConnect() in a loop with no pause; a session whose connection
                        // never opened ends at once and is reported removed straight after being
                        // received.
                        while (session.isConnect()) {
                        }
                        listener.onSessionRemoved(session);
                    }
                }).start();
            }
        };
        Bundle options = new Bundle();
        // Set delay when IsoDep is idle
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 50);
        // Enable reader mode for cards of type A and B
        adapter.enableReaderMode(
                activity,
                readerCallback,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
                options
        );
    }

    private void disableReaderMode(Activity activity) {
        adapter.disableReaderMode(activity);
    }
}
