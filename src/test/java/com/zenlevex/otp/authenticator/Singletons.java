package com.zenlevex.otp.authenticator;

import com.zenlevex.otp.authenticator.data.SQLiteHelper;
import com.zenlevex.otp.authenticator.module.DeviceHardToken;
import com.zenlevex.otp.authenticator.module.MobileSoftToken;
import com.zenlevex.skapi.SKManager;
import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.otp.OtpManager;
import com.zenlevex.skapi.utils.Aid;
import com.zenlevex.skapi.utils.Transmit;
import com.zenlevex.standin.ShadowStandInIsoDep;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application: tests call reset() in @After so that the app's singletons start afresh.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset() {
        ShadowStandInIsoDep.takeAway();
        set(SQLiteHelper.class, "instance", null);
        set(MobileSoftToken.class, "mMobileSoftToken", null);
        set(DeviceHardToken.class, "mDeviceHardToken", null);
        set(SKManager.class, "m_SKManagerInstance", null);
        set(OtpManager.class, "m_OtpManager", null);
        set(TransportAPDU.class, "m_TransportAPDUInstance", null);
        set(TransportAPDU.class, "m_Type", Transmit.NONE);
        set(TransportAPDU.class, "m_CurrentApplet", Aid.NONE);
        ((List<?>) get(TransportAPDU.class, "m_MonitorTypes")).clear();
    }

    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null target reads a static field; a non-static field would throw
            // NullPointerException, which is not caught here.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Setting a static final field this way throws IllegalAccessException, which becomes
            // an AssertionError.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
