/*
 * Holds one group for the adapter: a label and the IssuerInfo entries filed under it, in insertion
 * order. setGroup and addChild return this, so a group can be created and filled in one
 * expression.
 */
package com.zenlevex.otp.authenticator.adapter;

import com.zenlevex.otp.authenticator.entity.IssuerInfo;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo {
    public String issuerGroup;
    public List<IssuerInfo> issuerChildList;

    public AccountInfo() {
        this.issuerGroup = "";
        this.issuerChildList = new ArrayList<IssuerInfo>();
    }

    public AccountInfo setGroup(String group) {
        this.issuerGroup = group;
        return this;
    }

    public AccountInfo addChild(IssuerInfo child) {
        this.issuerChildList.add(child);
        return this;
    }

    public String getGroup() {
        return this.issuerGroup;
    }

    public IssuerInfo getChild(int position) {
        // Positions at or past the end return null rather than throwing.
        if (position < this.issuerChildList.size()) {
            return this.issuerChildList.get(position);
        }
        return null;
    }

    public List<IssuerInfo> getChildList() {
        return this.issuerChildList;
    }
}
