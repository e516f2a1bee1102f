package com.galsario.remote.player.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Covers the session while the remote screen is frozen. "text" in the arguments, when present,
 * replaces the default notice; a tap goes to the click listener.
 */
public class FreezeFragment extends Fragment {
    private View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(0xC0000000);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        Bundle args = getArguments();
        String text = args != null ? args.getString("text") : null;
        view.setText(text != null ? text : getString(R.string.session_freeze_text));
        view.setOnClickListener(onClickListener);
        return view;
    }
}
