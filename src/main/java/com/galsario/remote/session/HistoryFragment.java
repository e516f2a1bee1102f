package com.galsario.remote.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.builder.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the history of the computer named by the "uuid" argument for the session type given as
 * the "type" ordinal. It shows over the screen in actionModeView under an action mode; closing
 * the action mode hides that view and removes the fragment.
 */
public class HistoryFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-FileTransfer");

    private View actionModeView = null;

    public void setActionModeView(View view) {
        actionModeView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        RecyclerView eventList = new RecyclerView(getContext());
        eventList.setLayoutManager(new LinearLayoutManager(getContext()));
        eventList.setAdapter(new SessionEventAdapter(getContext(), args.getString("uuid"),
                Session.SESSION_TYPE.values()[args.getInt("type")]));
        return eventList;
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.history_title);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                actionModeView.setVisibility(View.GONE);
                getFragmentManager().beginTransaction().remove(HistoryFragment.this).commit();
            } catch (Exception e) {
                LOG.error("onDestroyActionMode remove fragment exception:\n", e);
            }
        }
    }
}
