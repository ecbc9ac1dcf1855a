/*
 * Caches the default display's width and height in pixels, read once from the WindowManager when
 * the single shared instance is first created.
 */
package com.zenlevex.otp.authenticator.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenSizeUtils {
    private int screenWidth = 0;
    private int screenHeight = 0;

    private ScreenSizeUtils(Context context){
        WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm=new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
    }

    private static ScreenSizeUtils instance;

    /**
     * Creates the instance with a check, a lock and a second check; the first caller's context
     * fixes the sizes, so later calls return those values even after rotation or with other
     * contexts.
     */
    public static ScreenSizeUtils getInstance(Context context){
        if (instance==null){
            synchronized (ScreenSizeUtils.class){
                if (instance==null){
                    instance=new ScreenSizeUtils(context);
                }
            }
        }
        return instance;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
