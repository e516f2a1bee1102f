/*
 * Lists domain strings in a RecyclerView and reports a tap on a domain to a listener. The list,
 * context and listener are all fixed in the constructor. Each bind sets the row's text and a click
 * handler that captures that row's domain string, so a tap hands back the string itself rather
 * than a position.
 */
package com.galsario.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

import java.util.List;

public class DomainAdapter extends RecyclerView.Adapter<DomainAdapter.DomainViewHolder> {

    /**
     * Kept by reference; changes made to the list elsewhere show only after the adapter is
     * notified.
     */
    private List<String> domains;
    private OnDomainClickListener listener;
    private Context context;

    public DomainAdapter(List<String> domains, Context context, OnDomainClickListener listener) {

        this.domains = domains;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DomainViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.osc_domain_item_layout, viewGroup, false);
        return new DomainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DomainViewHolder domainViewHolder, int position) {

        final String domain = domains.get(position);

        domainViewHolder.domainView.setText(domain);
        // A fresh listener is set on every bind and replaces the one left on a recycled row, so a
        // reused view never reports its old domain.
        domainViewHolder.domainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, a tap does nothing.
                if (null != listener) {
                    listener.onDomainClick(domain);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return (null == domains) ? 0 : domains.size();
    }

    public interface OnDomainClickListener {
        void onDomainClick(String domain);
    }

    public class DomainViewHolder extends RecyclerView.ViewHolder {
        public TextView domainView;

        public DomainViewHolder(@NonNull View view) {
            super(view);
            domainView = view.findViewById(R.id.domain);
        }
    }
}
