/*
 * Base for managers that need an Android Context and a Handler, and inherits the Def constants. It
 * holds a lazily created singleton.
 */
package com.zenlevex.skapi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BaseManager extends Def {

    private static volatile BaseManager m_BaseManagerInstance = null;

    protected Context m_Context;
    protected Handler m_Handler;

    protected BaseManager() {

    }

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock make
     * sure only one instance is created and published.
     */
    static public BaseManager getInstance() {
        if (m_BaseManagerInstance == null) {
            synchronized (BaseManager.class) {
                if (m_BaseManagerInstance == null) {
                    m_BaseManagerInstance = new BaseManager();
                }
            }
        }

        return m_BaseManagerInstance;
    }

    /**
     * Sets only the context and leaves any existing handler as it was.
     */
    protected void Init(Context context) {
        m_Context = context;
    }

    protected void init(Context context, Handler handler) {
        m_Context = context;
        // With no handler given, callbacks go to a Handler on the main looper.
        m_Handler = (handler == null ? new Handler(Looper.getMainLooper()) : handler);
    }
}
