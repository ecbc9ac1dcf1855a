package com.zenlevex.standin;

import androidx.appcompat.widget.PopupMenu;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Not a device: a Robolectric shadow of androidx.appcompat's PopupMenu, which has none. show()
 * records the popup instead of opening its window; a test taps an entry with
 * latest().getMenu().performIdentifierAction(id, 0), the call a tap on the entry makes.
 */
@Implements(PopupMenu.class)
public class ShadowPopupMenu {

    private static PopupMenu sLatest;

    @RealObject
    private PopupMenu mReal;

    @Implementation
    protected void show() {
        sLatest = mReal;
    }

    public static PopupMenu latest() {
        return sLatest;
    }

    /** Robolectric keeps statics between tests: call in @After. */
    public static void reset() {
        sLatest = null;
    }
}
