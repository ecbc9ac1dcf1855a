/*
 * Base class for the app's fragments. onCreateView inflates getLayoutId and then calls initView
 * and initData in that order, with the context stored at attach. It adds a toast helper that runs
 * on the UI thread, a reflection call that shows icons in overflow menus, and two click-listener
 * bases.
 */
package com.zenlevex.otp.authenticator.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;

public abstract class BaseFragment extends Fragment {

    /**
     * Simple name of the concrete subclass, not of BaseFragment.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected abstract void initView(View view);

    protected abstract void initData(Context context);

    protected abstract int getLayoutId();

    /**
     * Null until onAttach runs, so initData and showToast need an attached fragment.
     */
    public Context context;
    private Toast toast;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before initData, so data loading can rely on the views being found.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        initData(context);
        return view;
    }



    /**
     * 显示toast
     *
     * @param msg
     */
    public void showToast(final String msg) {
        // requireActivity throws IllegalStateException when the fragment is detached. One Toast is
        // reused, so a new message replaces the text of the one on screen.
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                    } else {
                        toast.setText(msg);
                    }
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Already on the UI thread, which has its looper
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * First tries the framework's internal MenuBuilder, then the AndroidX one. invoke on a menu of
     * the wrong class throws IllegalArgumentException, which moves on to the second try, and a
     * second failure is only printed.
     */
    public void setIconEnable(Menu menu) {
        try {
            @SuppressLint("PrivateApi") Method m = Class.forName("com.android.internal.view.menu.MenuBuilder").getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception e1) {
            try {
                @SuppressLint("PrivateApi") Method m = Class.forName("androidx.appcompat.view.menu.MenuBuilder").getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 单击事件监听器
     */
    public static abstract class OnSingleClickListener implements View.OnClickListener {

        /**
         * 最短的点击间隔时间
         */
        private static final int MIN_CLICK_DELAY_TIME = 3000;
        /**
         * 上次点击的时间
         */
        private long lastClickTime;

        /**
         * Example: clicks at 10,000 ms and 12,000 ms are 2,000 ms apart, so the second is dropped.
         * A click at 13,500 ms passes. Dropped clicks do not move lastClickTime.
         */
        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onSingleClick(v);
            }
        }

        public abstract void onSingleClick(View v);
    }

    /**
     * Not static, so an instance needs an enclosing fragment. It forwards every click with no
     * delay check.
     */
    public abstract class OnMultiClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onMultiClick(v);
        }

        public abstract void onMultiClick(View v);
    }
}
