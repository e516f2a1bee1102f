/*
 * Feeds a RecyclerView with saved accounts, one row per AccountInfo, and removes an account
 * together with its stored data. setAccounts swaps in a new list and redraws every row.
 * onBindViewHolder fills the email and display name, fills the gateway under one edition check,
 * and tags the row with its account. removeAccount deletes the account records through
 * ActivityHelper and drops the servers saved under the account. It then resets the account's
 * UserPrefs and finally removes the row.
 */
package com.galsario.remote.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.AccountItem;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.AppUtils;
import com.galsario.remote.utils.ServerQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountSwitchAdapter extends RecyclerView.Adapter<AccountSwitchViewHolder> {

    private final Logger log = LoggerFactory.getLogger("ST-AccountSwitchViewAdapter");
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<AccountInfo> accounts;
    /**
     * Used both to find and delete account records and to reach the server repository.
     */
    private ActivityHelper serverManager;

    public AccountSwitchAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        serverManager = new ActivityHelper(context);
    }

    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public AccountSwitchViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.account_switch_view_item_layout, viewGroup, false);
        return new AccountSwitchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountSwitchViewHolder viewHolder, final int position) {

        // getItemCount reports zero while accounts is null, so binding only runs after setAccounts
        // has supplied a list.
        AccountInfo account = accounts.get(position);
        if (null != account) {
            final String email = account.getEmail();
            final  String name = account.getName();

            viewHolder.accountView.setText(email);
            // With no name, the part of the email before the last '@' is shown; for example,
            // "a.b@host" shows "a.b".
            viewHolder.nameView.setText((TextUtils.isEmpty(name)) ? email.substring(0, email.lastIndexOf("@")) : name);
            // The gateway text is set only when this edition check passes; the view holder makes
            // the gateway view visible under the same check.
            if (FlavorPolicy.Edition.fromCode("ste") == FlavorPolicy.Edition.STE) {
                viewHolder.gatewayView.setText(account.getGateway());
            }
        }
        // The tag is set even when the entry is null, so code reading it must allow for null.
        viewHolder.itemView.setTag(account);
    }

    @Override
    public int getItemCount() {
        return (accounts == null) ? 0 : accounts.size();
    }

    public void setAccounts(ArrayList<AccountInfo> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    public void removeAccount(int position) {
        AccountInfo account = accounts.get(position);
        if (null != account) {
            String email = account.getEmail(), gateway = account.getGateway();

            // The prefs handle is built first, from a read-only AccountItem made from the account,
            // and is reset only after the records below are deleted.
            AccountItem accountItem = account.toAccountItemBuilder().setReadOnly(true).build();
            UserPrefs userPrefs = new UserPrefs(getContext(), accountItem);

            // Delete the account entries found for this account
            AccountInfo accountInfo =  serverManager.findAccount(email, gateway);
            // The raw ArrayList cast lets the query result be used as a list of AccountInfo; each
            // related account is then deleted by its email and gateway pair.
            ArrayList<AccountInfo> allGroups = (ArrayList<AccountInfo>) (ArrayList) new ServerQueryHelper.Builder().queryAccounts(context, accountInfo, true);
            for (AccountInfo group: allGroups) {
                serverManager.deleteAccount(group.getEmail(), group.getGateway());
            }

            // Remove the stored servers
            String serverKey = AppUtils.getServerAddress(getContext());
            // Servers are removed only when a server address is known; with none, the error is
            // logged and only the account records and prefs are cleared.
            if (null != serverKey) {
                List<ServerBean> deviceBeanList = serverManager.getRepository().queryServersByAccount(email, serverKey, false);
                for (ServerBean device : deviceBeanList) {
                    serverManager.getRepository().deleteServer(device);
                }
            } else {
                log.error("ServerBeanTag NullPointerException");
            }

            //Clear user data
            userPrefs.resetToDefaults();
        }
        // Runs even for a null entry, so the row disappears either way; notifyDataSetChanged
        // redraws the whole list, not just one item.
        accounts.remove(position);
        notifyDataSetChanged();
    }
}
