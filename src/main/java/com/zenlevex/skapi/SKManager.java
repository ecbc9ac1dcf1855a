/*
 * Holds the process-wide entry point that sets up the shared transport. init stores the context
 * and handler, turns logging off and initialises TransportAPDU with them. setMonitorType and
 * release then start and stop device monitoring on that transport.
 */
package com.zenlevex.skapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.utils.Logger;
import com.zenlevex.skapi.utils.Transmit;

import java.io.Serializable;
import java.util.List;

public class SKManager implements Serializable {
    private String TAG = "SKManagerAPI";

    private Context m_context;
    private Handler m_handler;

    private static volatile SKManager m_SKManagerInstance;

    /**
     * 获取 SKManager 单例
     *
     * @return 返回 SKManager 实例
     */
    public static SKManager getInstance() {
        if (m_SKManagerInstance == null) {
            synchronized (SKManager.class) {
                if (m_SKManagerInstance == null) {
                    m_SKManagerInstance = new SKManager();
                }
            }
        }
        return m_SKManagerInstance;
    }

    /**
     * 初始化方法
     *
     * @param context 程序上下文
     * @param handler The message loop for a thread.
     */
    public void init(Context context, Handler handler) {
        m_context = context;
        // A null handler falls back to one on the main looper, and the same handler is handed to
        // the transport, which uses it for its messages.
        m_handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        Logger.setLogger(false);
        TransportAPDU.getInstance().init(m_context, m_handler);
    }

    public void release() {
        TransportAPDU.getInstance().stopMonitor();
    }

    /**
     * 设置监视安全设备类型
     *
     * @param type 要监视的设备类型列表
     */
    public void setMonitorType(List<Transmit> type) {
        // A null list is ignored and leaves any current monitoring as it is.
        if (type == null)
            return;
        TransportAPDU.getInstance().startMonitor(type);
    }
}
