/*
 * Groups a list of IssuerInfo entries by issuer and shows them in an expandable list, with one
 * group row per distinct issuer and one child row per account. notifyDataSetChanged rebuilds the
 * grouped AccountInfo list from the stored issuer list before the view redraws, and the group and
 * child getters only read that rebuilt list. Child rows show the account name next to a coloured
 * initial badge.
 */
package com.zenlevex.otp.authenticator.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseExpandableListAdapter {
    /**
     * Label used for entries whose issuer string is empty, so those entries share one group.
     */
    private final static String DEFAULT_ISSUER = "N/A";
    /**
     * Grouped copy of mIssuerInfoList, rebuilt from scratch on each refresh; every position-based
     * getter indexes into it.
     */
    private List<AccountInfo> mAccountInfos = new ArrayList<>();
    private Context mContext;
    /**
     * Kept by reference, so after changing this list the caller must call notifyDataSetChanged to
     * regroup.
     */
    private List<IssuerInfo> mIssuerInfoList;

    public AccountAdapter(Context context, List<IssuerInfo> issuerInfos) {
        this.mContext = context;
        this.mIssuerInfoList = issuerInfos;
        // Builds the initial groups; without this call mAccountInfos stays empty until the first
        // refresh.
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first stops a rebuild from adding duplicate groups on top of the old ones.
        mAccountInfos.clear();
        String issuer;
        boolean isAddNew;

        for (IssuerInfo issuerInfo : this.mIssuerInfoList) {
            if (issuerInfo.getIssuer().isEmpty()) {
                issuer = DEFAULT_ISSUER;
            } else {
                issuer = issuerInfo.getIssuer();
            }
            isAddNew = true;
            // Linear search for an existing group with the same label, so groups keep
            // first-appearance order. For example, issuers "G", "", "G" give group "G" with two
            // children, then "N/A" with one child.
            for (AccountInfo accountInfo : mAccountInfos) {
                if (accountInfo.getGroup().equals(issuer)) {
                    isAddNew = false;
                    accountInfo.addChild(issuerInfo);
                    break;
                }
            }

            if (isAddNew) {
                mAccountInfos.add(new AccountInfo().setGroup(issuer).addChild(issuerInfo));
            }
        }
        // The base call comes last so the list redraws only after the groups are rebuilt.
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mAccountInfos.size();
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions past the last group report zero children instead of failing on the index.
        if (mAccountInfos.isEmpty() || groupPosition >= mAccountInfos.size()) {
            return 0;
        }
        return mAccountInfos.get(groupPosition).getChildList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (mAccountInfos.isEmpty() || groupPosition >= mAccountInfos.size()) {
            return 0;
        }
        return mAccountInfos.get(groupPosition).getChildList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewGroupHolder itemViewGroupHolder = null;
        // The TextView is cached in a holder stored as the view's tag, so recycled rows skip the
        // lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_otp_group, parent, false);

            itemViewGroupHolder = new ViewGroupHolder();

            itemViewGroupHolder.tv_item_group = convertView.findViewById(R.id.tv_item_group);

            convertView.setTag(itemViewGroupHolder);
        } else {
            itemViewGroupHolder = (ViewGroupHolder) convertView.getTag();
        }

        itemViewGroupHolder.tv_item_group.setText(mAccountInfos.get(groupPosition).getGroup());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_otp_child, parent, false);
        ViewChildHolder mViewChildHolder = new ViewChildHolder();
        mViewChildHolder.tv_item_icon = view.findViewById(R.id.tv_item_icon);
        mViewChildHolder.tv_item_account = view.findViewById(R.id.tv_item_account);
        // The last child in a group gets the bottom-shaped background and the others get the
        // middle one.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            view.setBackgroundResource(R.drawable.shape_item_bottom);
        } else {
            view.setBackgroundResource(R.drawable.shape_item_middle);
        }

        /* Set title content */
        String account = mAccountInfos.get(groupPosition).getChild(childPosition).getAccount();
        mViewChildHolder.tv_item_icon.setText(String.valueOf(account.charAt(0)).toUpperCase());
        GradientDrawable drawable = (GradientDrawable) mViewChildHolder.tv_item_icon.getBackground();
        Resources resources = mContext.getResources();
        int[] colors = {R.color.purple_200, R.color.teal_200, R.color.txt_blue,
                R.color.purple_500, R.color.primary, R.color.teal_700};
        // The initial's character code modulo six picks the badge colour, so equal initials always
        // share a colour. For example, 'a' is 97, and 97 % 6 = 1 selects teal_200.
        drawable.setColor(resources.getColor(colors[account.charAt(0) % colors.length]));
        mViewChildHolder.tv_item_account.setText(account);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /* Class ViewChildHolder  */
    static class ViewChildHolder {
        public TextView tv_item_icon;
        public TextView tv_item_account;
    }
    /* Class ViewGroupHolder  */
    static class ViewGroupHolder {
        public TextView tv_item_group;

    }
}
