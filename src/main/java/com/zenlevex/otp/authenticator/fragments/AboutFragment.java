/*
 * Shows the about screen with a fixed version label. The view is inflated once and reused each
 * time the fragment's view is recreated.
 */
package com.zenlevex.otp.authenticator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlevex.otp.authenticator.R;

public class AboutFragment extends BaseFragment {

    /**
     * Cached across onCreateView calls, so initView runs only for the first inflation.
     */
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            // This override replaces the base flow, so initData is never called here.
            view = inflater.inflate(getLayoutId(), container, false);
            initView(view);
        }
        // A cached view still attached to an old container must be detached first. Returning it to
        // a new container would otherwise throw IllegalStateException, because a view can have
        // only one parent.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    protected void initView(View view) {
        TextView tv_about_version = view.findViewById(R.id.tv_about_version);
        // The version text is written directly here rather than read from the package.
        tv_about_version.setText("Version:" + "2.6");
    }

    @Override
    protected void initData(Context context) {}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }
}
