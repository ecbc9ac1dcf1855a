/*
 * Lists the OTP accounts held on the hardware token and lets the user open, add or delete them.
 * Every request goes through the DeviceHardToken singleton. initData registers analyticalResults
 * as its listener and asks for the list. Later list, delete and error results all return through
 * that one callback, which rewrites issuerInfoList and refreshes the expandable list. Adding opens
 * the manual page, either blank or pre-filled from a scanned QR code, and tapping an account opens
 * its OTP page. Both pass "DEVICE" as the location, so those pages talk to the same token.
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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.activitys.ConfirmDialog;
import com.zenlevex.otp.authenticator.activitys.ErrorDialog;
import com.zenlevex.otp.authenticator.adapter.AccountAdapter;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.module.DeviceHardToken;
import com.zenlevex.otp.authenticator.module.ResultListener;
import com.zenlevex.otp.authenticator.utils.UrlTool;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 硬件设备
 */
public class HardFragment extends BaseFragment {
    /**
     * Request code that ties the scanner activity's result back to onActivityResult.
     */
    private static final int REQUESR_CODE_CAMERA = 0x0222;
    /**
     * The root view is kept across onCreateView calls, so widgets and listeners are built only
     * once per fragment instance.
     */
    private View view = null;
    private RelativeLayout include_no_account;
    private ExpandableListView listview_account;
    private TextView tv_listview_title;
    private AccountAdapter accountAdapter;
    /**
     * accountAdapter reads this same list object, so it is changed in place (clear, addAll,
     * remove) and then followed by notifyDataSetChanged; assigning a new list to the field would
     * leave the adapter on the old one.
     */
    private List<IssuerInfo> issuerInfoList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView, and with it the token's init, runs only when the view is first created.
        if (view == null) {
            view = inflater.inflate(getLayoutId(), container, false);
            initView(view);
        }
        // A cached view may still be attached to the previous container; adding it again without
        // detaching it would raise an already-has-a-parent error.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // This runs on every view creation, so coming back to this page reloads the account list
        // from the token.
        initData(getContext());
        return view;
    }

    @Override
    protected void initView(View view) {
        include_no_account = view.findViewById(R.id.include_no_account);

        listview_account = view.findViewById(R.id.expendablelistview);
        listview_account.setVerticalScrollBarEnabled(false);
        tv_listview_title = view.findViewById(R.id.tv_listview_title);
        accountAdapter = new AccountAdapter(getContext(), issuerInfoList);
        listview_account.setAdapter(accountAdapter);
        listview_account.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming the group click stops groups from collapsing; together with
                // expandGroup after each load, the groups stay open.
                return true;
            }
        });
        listview_account.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The adapter's child object is the IssuerInfo for that row; it and the DEVICE
                // location travel to the OTP page as arguments.
                IssuerInfo issuerInfo = (IssuerInfo) accountAdapter.getChild(groupPosition, childPosition);
                Bundle bundle = new Bundle();
                bundle.putSerializable("BUNDLE_ISSUERINFO", issuerInfo);
                bundle.putString("BUNDLE_LOCATION", "DEVICE");
                Navigation.findNavController(v).navigate(R.id.navigation_otp, bundle);
                return true;
            }
        });
        // Only child rows get the item menu; a long press on a group header returns false and is
        // not consumed.
        listview_account.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;
                // 判断点击的是组还是项目
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    ExpandableListView expListView = (ExpandableListView) parent;
                    // 将传过来的位置值转换为expandablelistview能识别的类型值
                    long packedPos = expListView.getExpandableListPosition(position);
                    // 截取整型的高位数字（组ID）
                    int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
                    // 截取整型的低位数字（项目ID）
                    int childPos = ExpandableListView.getPackedPositionChild(packedPos);
                    IssuerInfo issuerInfo = (IssuerInfo) accountAdapter.getChild(groupPos, childPos);
                    showItemMenu(view, issuerInfo);
                    result = true;
                }
                return result;
            }
        });

        // Initializes the token singleton once, before initData issues its first request.
        DeviceHardToken.getInstance().init(getContext());
    }

    @Override
    protected void initData(Context context) {
        // Emptied before the request so the old list is not left on screen if the token answers
        // with an error.
        issuerInfoList.clear();
        // The listener is set again on every load because ManualFragment registers its own
        // listener on this same singleton. It is set before doWork so that a result delivered
        // during the call is not lost.
        DeviceHardToken.getInstance().setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, Object object) {
                analyticalResults(status, object);
            }
        });
        DeviceHardToken.getInstance().doWork(Constant.OPERATION_LIST, null);

        // If the token answers inside doWork, the list is already filled here. Otherwise this
        // shows the empty state until analyticalResults redraws.
        if (issuerInfoList.isEmpty()) {
            include_no_account.setVisibility(View.VISIBLE);
            tv_listview_title.setText("");
        } else {
            include_no_account.setVisibility(View.GONE);
            tv_listview_title.setText(getString(R.string.text_device_title));
        }

        accountAdapter.notifyDataSetChanged();
        // 默认展开组
        for (int i = 0; i < accountAdapter.getGroupCount(); i++) {
            listview_account.expandGroup(i);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the title bar gets menu_title_bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any title-bar item opens the same popup, anchored to the tv_enum view of this page.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view.findViewById(R.id.tv_enum));
        MenuInflater inflater = popupMenu.getMenuInflater();
        setIconEnable(popupMenu.getMenu());
        inflater.inflate(R.menu.menu_title, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.END | Gravity.TOP);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_manual:
                        // No BUNDLE_ISSUERINFO is passed, so the manual page opens with a blank
                        // form.
                        Bundle bundleManual = new Bundle();
                        bundleManual.putString("BUNDLE_LOCATION", "DEVICE");
                        NavController navControllerManual = Navigation.findNavController(view);
                        navControllerManual.navigate(R.id.navigation_manual, bundleManual);

                        break;
                    case R.id.menu_scan:
                        Intent openCamIntent = new Intent(getActivity(), CaptureActivity.class);
                        // The scan result comes back in onActivityResult under
                        // REQUESR_CODE_CAMERA.
                        startActivityForResult(openCamIntent, REQUESR_CODE_CAMERA);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_title_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are ignored, and a null Intent is skipped too.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUESR_CODE_CAMERA:
                    if (data != null) {
                        analyticalResultsForCamera(data);
                    }
                    break;

            }
        }
    }

    private void showItemMenu(View view, IssuerInfo issuerInfo) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_otp, popupMenu.getMenu());
        setIconEnable(popupMenu.getMenu());
        // Only the delete entry is handled here; the detail and burn-seed entries are hidden for
        // device accounts.
        popupMenu.getMenu().findItem(R.id.menu_detail).setVisible(false);
        popupMenu.getMenu().findItem(R.id.menu_burn_seed).setVisible(false);
        popupMenu.setGravity(Gravity.END);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_delete:
                        confirm(issuerInfo);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    private void confirm(IssuerInfo issuerInfo) {
        // The dialog reports status 0 for a confirmed delete. The removal then arrives as an
        // OPERATION_DEL result through the listener set in initData.
        ConfirmDialog.getInstance(context).setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, Object object) {
                if (status == 0) {
                    DeviceHardToken.getInstance().doWork(Constant.OPERATION_DEL, issuerInfo);
                }
            }
        }).show(context.getResources().getString(R.string.text_confirm));
    }

    private void analyticalResultsForCamera(Intent data) {
        // 扫描二维码后获得的内容
        String scanResult = CameraScan.parseScanResult(data);
        // A null result means nothing readable was decoded from the scan.
        if (scanResult == null) {
            showToast(getString(R.string.scan_format_error));
            return;
        }
        // More than one '?' is refused: for example "a?b?c" splits into 3 segments. A string
        // without '?' gives 1 segment and goes on to the parser.
        String[] segment = scanResult.split("\\?");
        if (segment.length > 2) {
            showToast(getString(R.string.scan_format_error));
            return;
        }
        // A null from the parser means the content is not a usable OTP entry.
        IssuerInfo issuerInfo = UrlTool.getInstance().parseSecret(scanResult);
        if (issuerInfo == null) {
            showToast(getString(R.string.scan_format_error));
            return;
        }
        // The parsed entry is not saved here. The manual page shows it with the secret hidden and
        // saves it to the device when the user confirms.
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_ISSUERINFO", issuerInfo);
        bundle.putString("BUNDLE_LOCATION", "DEVICE");
        NavController navController = Navigation.findNavController(view);
        navController.navigate(R.id.navigation_manual, bundle);
    }

    private void analyticalResults(int status, Object object) {
        // The token singletons keep this listener after the page is gone: a late result is dropped
        if (!isAdded()) {
            return;
        }
        // An error leaves issuerInfoList and the screen as they were; object holds the message
        // text.
        if (status == Constant.OPERATION_ERROR) {
            String info = (String) object;
            ErrorDialog.getInstance(context).show(getString(R.string.alert_fail), info);
            return;
        }

        if (status == Constant.OPERATION_LIST) {
            issuerInfoList.clear();
            // object is cast to List<IssuerInfo> without a check, and the whole list is replaced
            // by the token's answer.
            issuerInfoList.addAll((List<IssuerInfo>) object);
        }

        if (status == Constant.OPERATION_DEL) {
            IssuerInfo target = (IssuerInfo) object;
            Iterator<IssuerInfo> iterator = issuerInfoList.iterator();
            while (iterator.hasNext()) {
                IssuerInfo source = iterator.next();
                // Compares references, so an entry is removed only when object is the very
                // instance held in the list, such as the one confirm handed to doWork.
                if (source == target) {
                    iterator.remove();
                }
            }
        }

        // Unlike initData, an empty list here also shows the no-OTP toast, for example after the
        // last account is deleted.
        if (issuerInfoList.isEmpty()) {
            include_no_account.setVisibility(View.VISIBLE);
            tv_listview_title.setText("");
            showToast(getString(R.string.tip_no_otp));
        } else {
            include_no_account.setVisibility(View.GONE);
            tv_listview_title.setText(getString(R.string.text_device_title));
        }
        accountAdapter.notifyDataSetChanged();
        // Groups are expanded again after every refresh because group clicks are consumed and
        // nothing else expands them.
        for (int i = 0; i < accountAdapter.getGroupCount(); i++) {
            listview_account.expandGroup(i);
        }
    }

}
