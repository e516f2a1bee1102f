/*
 * Renders each TeamInfo entry of the list as one row inflated from settings_account_info_table.
 * getView either inflates a new row and attaches a ViewHolder to it as its tag, or reuses a
 * recycled row and takes its holder back. It then passes the item to the holder's bind, which
 * copies the team fields into the row's four text views.
 */
package com.galsario.remote.preference;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountInfoAdapter extends ArrayAdapter<TeamInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Settings");

    public AccountInfoAdapter(Context context, int resource, List<TeamInfo> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TeamInfo info = getItem(position);
        final ViewHolder holder;
        final View view;
        // A null convertView means there is no row to recycle. Inflating with attachToRoot false
        // lets the list attach the row itself. The cast in the else branch holds because every row
        // gets its tag from this branch.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.settings_account_info_table, parent, false);
            view.setTag(holder = new ViewHolder(view));
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.bind(info);
        return view;
    }

    /**
     * Caches the four text views found once per inflated row, so binding a recycled row does no
     * new lookups.
     */
    private class ViewHolder {
        private TextView sectionText;
        private TextView teamNameText;
        private TextView teamRoleText;
        private TextView teamDisplayText;

        public ViewHolder(View view) {
            sectionText = view.findViewById(R.id.section_txt);
            teamNameText = view.findViewById(R.id.team_name_txt);
            teamRoleText = view.findViewById(R.id.team_role_txt);
            teamDisplayText = view.findViewById(R.id.team_display_txt);
        }

        /**
         * Fields are filled in stages: a null item sets nothing, and a null detail sets only the
         * section text. On a recycled row, any view not reached keeps the text it showed before.
         */
        public void bind(TeamInfo info) {
            if (info == null) {
                return;
            }
            sectionText.setText(info.getName());
            TeamInfo.TeamDetail detail = info.getDetail();
            if (detail == null) {
                return;
            }
            teamNameText.setText(detail.getName());
            // A null or empty alias shows the placeholder "--" instead of a blank cell.
            if (TextUtils.isEmpty(info.getAlias())) {
                teamDisplayText.setText("--");
            } else {
                teamDisplayText.setText(info.getAlias());
            }

            TeamInfo.TeamUser user = detail.getUser();
            if (user != null) {
                teamRoleText.setText(user.getRole());
            }
        }
    }
}
