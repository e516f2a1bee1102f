/*
 * Holds the account, name and gateway text views of an account row, found once when the holder is
 * created. The gateway view is made visible only under the same edition check that
 * AccountSwitchAdapter uses before filling it.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.flavor.FlavorPolicy;

public class AccountSwitchViewHolder extends RecyclerView.ViewHolder {

    public TextView accountView, nameView, gatewayView;

    public AccountSwitchViewHolder(@NonNull View item) {
        super(item);

        bindViews();
    }

    private void bindViews() {
        accountView = itemView.findViewById(R.id.user_account);
        nameView = itemView.findViewById(R.id.user_name);
        gatewayView = itemView.findViewById(R.id.user_gateway);

        // Only ever switched to VISIBLE here; otherwise the view keeps the visibility set in its
        // layout.
        if (FlavorPolicy.Edition.fromCode("ste") == FlavorPolicy.Edition.STE) {
            gatewayView.setVisibility(View.VISIBLE);
        }

    }
}
