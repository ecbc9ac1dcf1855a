/*
 * Lists the accounts kept on the phone and lets the user open, add or delete them. Every list
 * request goes to the MobileSoftToken singleton, and its answer returns through analyticalResults,
 * which refills issuerInfoList in place, switches the empty-state panel and expands every group.
 * initData runs on each onCreateView and registers this fragment's listener again, because
 * OtpFragment replaces the singleton's listener with its own. Tapping an account opens the OTP
 * page and a long press offers delete. The title-bar menu adds accounts by QR scan or by manual
 * entry; both paths end on the manual page with location "PHONE".
 */
package com.zenlevex.otp.authenticator.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.navigation.Navigation;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.activitys.ConfirmDialog;
import com.zenlevex.otp.authenticator.adapter.AccountAdapter;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.module.DeviceHardToken;
import com.zenlevex.otp.authenticator.module.MobileSoftToken;
import com.zenlevex.otp.authenticator.module.ResultListener;
import com.zenlevex.otp.authenticator.utils.UrlTool;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class SoftFragment extends BaseFragment {

    /**
     * Kept across onCreateView calls, so initView runs once per fragment while initData runs every
     * time.
     */
    private View view = null;

    private RelativeLayout include_no_account;

    private TextView tv_listview_title;

    private ExpandableListView listview_account;

    private AccountAdapter accountAdapter;

    /**
     * Created in the constructor and handed to the adapter; after that it is only cleared and
     * refilled, never reassigned.
     */
    private List<IssuerInfo> issuerInfoList;

    /**
     * Request code for the scan activity; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUESR_CODE = 0x0111;

    public SoftFragment() {
        issuerInfoList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(getLayoutId(), container, false);
            initView(view);
        }
        /*
         * is necessary to
         * remove itself from its parent before a new parent accepts it
         */
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        initData(getContext());
        return view;
    }

    @Override
    protected void initView(View view) {
        DeviceHardToken.getInstance().release();
        include_no_account = view.findViewById(R.id.include_no_account);
        listview_account = view.findViewById(R.id.expendablelistview);
        tv_listview_title = view.findViewById(R.id.tv_listview_title);
        tv_listview_title.setText(getString(R.string.text_phone_title));
        // The empty-state panel also acts as a retry: tapping it asks for the list again.
        include_no_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileSoftToken.getInstance().doWork(Constant.OPERATION_LIST, null);
            }
        });
        accountAdapter = new AccountAdapter(getContext(), issuerInfoList);
        listview_account.setAdapter(accountAdapter);
        // consume group clicks so groups cannot be collapsed
        listview_account.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // open the OTP page of the account
        listview_account.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                IssuerInfo issuerInfo = (IssuerInfo) accountAdapter.getChild(groupPosition, childPosition);
                Bundle bundle = new Bundle();
                bundle.putSerializable("BUNDLE_ISSUERINFO", issuerInfo);
                bundle.putString("BUNDLE_LOCATION", "PHONE");
                Navigation.findNavController(v).navigate(R.id.navigation_otp, bundle);
                return true;
            }
        });
        // Only child rows open the delete menu and consume the press; any other row returns false
        // and the list handles it.
        listview_account.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the flat row position to a packed group and child position before the
                // account is read.
                long packedPositon = ((ExpandableListView) parent).getExpandableListPosition(position);
                int itemType = ExpandableListView.getPackedPositionType(id);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPositon);
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPositon);
                    IssuerInfo issuerInfo = (IssuerInfo) accountAdapter.getChild(groupPosition, childPosition);
                    showItemMenu(view, issuerInfo);
                    return true;
                }
                return false;
            }
        });
        // Runs before the first list request in initData, because onCreateView calls initView
        // before initData.
        MobileSoftToken.getInstance().init(getContext());
    }

    @Override
    protected void initData(Context context) {
        // Clears the list before requesting it again, so accounts from an earlier load are not
        // shown.
        issuerInfoList.clear();
        MobileSoftToken.getInstance().setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, final Object obj) {
                analyticalResults(status, obj);
            }

        });
        MobileSoftToken.getInstance().doWork(Constant.OPERATION_LIST, null);
        // If the list result arrives while doWork is still running, analyticalResults has already
        // filled the list and this check sees it; otherwise the empty panel stays until the result
        // comes in.
        if (issuerInfoList.isEmpty()) {
            include_no_account.setVisibility(View.VISIBLE);
            tv_listview_title.setText("");
        } else {
            include_no_account.setVisibility(View.GONE);
            tv_listview_title.setText(getString(R.string.text_phone_title));
        }

        accountAdapter.notifyDataSetChanged();

        // Groups are expanded after every change because group clicks are consumed and nothing
        // else expands them.
        for (int i = 0; i < accountAdapter.getGroupCount(); i++) {
            listview_account.expandGroup(i);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // A popup anchored to tv_enum is built from menu_title and shown on each press.
        PopupMenu popup = new PopupMenu(requireContext(), view.findViewById(R.id.tv_enum));
        MenuInflater menuInflater = popup.getMenuInflater();
        setIconEnable(popup.getMenu());
        menuInflater.inflate(R.menu.menu_title, popup.getMenu());
        popup.setGravity(Gravity.TOP | Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Bundle bundle;
                switch (item.getItemId()) {
                    case R.id.menu_scan:
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        // The scanned text comes back in onActivityResult under REQUESR_CODE.
                        startActivityForResult(intent, REQUESR_CODE);
                        break;
                    case R.id.menu_manual:
                        bundle = new Bundle();
                        // No issuer is passed here, unlike on the scan path.
                        bundle.putString("BUNDLE_LOCATION", "PHONE");
                        Navigation.findNavController(view).navigate(R.id.navigation_manual, bundle);
                        break;
                }
                return false;
            }
        });
        popup.show();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_title_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are ignored, and so is a null data Intent.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESR_CODE) {
            if (data != null) {
                String text = CameraScan.parseScanResult(data);
                // At most one '?' is accepted: "a?b" splits into 2 parts and passes, while "a?b?c"
                // splits into 3 and is refused as a format error.
                if (text != null && text.split("\\?").length <= 2) {
                    // A null result from parseSecret is reported with the same format error.
                    IssuerInfo issuerInfo = UrlTool.getInstance().parseSecret(text);
                    if (issuerInfo == null) {
                        showToast(getString(R.string.scan_format_error));
                        return;
                    }
                    // The parsed account is not saved here; it opens the manual page prefilled,
                    // with location "PHONE".
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BUNDLE_ISSUERINFO", issuerInfo);
                    bundle.putString("BUNDLE_LOCATION", "PHONE");
                    Navigation.findNavController(view).navigate(R.id.navigation_manual, bundle);
                } else {
                    showToast(getString(R.string.scan_format_error));
                }
            }
        }
    }

    private void showItemMenu(View view, final IssuerInfo issuerInfo) {
        // Reuses the OTP page menu with the detail and burn entries hidden; only a delete choice
        // is acted on.
        PopupMenu popup = new PopupMenu(getContext(), view);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.menu_otp, popup.getMenu());
        setIconEnable(popup.getMenu());
        MenuItem menuItem = popup.getMenu().findItem(R.id.menu_detail);
        menuItem.setVisible(false);
        menuItem = popup.getMenu().findItem(R.id.menu_burn_seed);
        menuItem.setVisible(false);
        popup.setGravity(Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item_main) {
                if (item_main.getItemId() == R.id.menu_delete) {
                    ConfirmDialog.getInstance(context).setResultListener(new ResultListener() {
                        @Override
                        public void onResult(int status, Object obj) {
                            // Only status 0 from the confirm dialog sends the delete.
                            if (status == 0) {
                                MobileSoftToken.getInstance().doWork(Constant.OPERATION_DEL, issuerInfo);
                            }
                        }
                    }).show(context.getResources().getString(R.string.text_confirm));
                }
                return false;
            }
        });
        popup.show();
    }

    private void analyticalResults(int status, final Object obj) {
        switch (status) {
            case Constant.OPERATION_LIST:
                issuerInfoList.clear();
                // obj is taken as the full account list through an unchecked cast, and its entries
                // replace the old ones.
                List<IssuerInfo> list = (List<IssuerInfo>) obj;
                issuerInfoList.addAll(list);

                if (issuerInfoList.isEmpty()) {
                    include_no_account.setVisibility(View.VISIBLE);
                    tv_listview_title.setText("");
                } else {
                    include_no_account.setVisibility(View.GONE);
                    tv_listview_title.setText(getString(R.string.text_phone_title));
                }

                accountAdapter.notifyDataSetChanged();

                for (int i = 0; i < accountAdapter.getGroupCount(); i++) {
                    listview_account.expandGroup(i);
                }
                break;
            case Constant.OPERATION_DEL:
                // A delete is followed by a new list request, whose answer comes back as
                // OPERATION_LIST and redraws the list.
                MobileSoftToken.getInstance().doWork(Constant.OPERATION_LIST, null);
                break;
        }
    }
}
