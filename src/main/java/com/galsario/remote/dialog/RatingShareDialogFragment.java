/*
 * Builds one of two alert dialogs, chosen by the ordinal stored under the "type" argument: a
 * rating prompt or a share prompt. Each prompt offers yes, no and remind-me-later buttons. Yes and
 * no record in AppPreferences that the prompt should not be shown again, while remind-me-later
 * only dismisses it. The rating yes button opens the store listing through a market URI.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.preference.AppPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatingShareDialogFragment extends androidx.fragment.app.DialogFragment {

    static private final Logger logger = LoggerFactory.getLogger("ST-View");


    public enum DialogType {
	DIALOG_RATING,
	DIALOG_SHARE_THIS,
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

	final AppPreferences settings = new AppPreferences(getActivity().getApplicationContext());
	// Must be a DialogType ordinal: 0 gives the rating dialog and 1 the share dialog. A missing
	// key reads as 0, and a value outside 0 to 1 throws at values()[type].
	final int type = getArguments().getInt("type");

	switch(DialogType.values()[type]) {
	    case DIALOG_RATING: {
		String title = getString(R.string.rating_title);
		String message = getString(R.string.rating_message);

		AlertDialog.Builder m = new AlertDialog.Builder(getActivity());
		final Dialog dialog = m.setTitle(title).setMessage(message)
			.setPositiveButton(getString(R.string.rating_yes), 	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// The flag is cleared before the launch, so it stays cleared even if no activity
				// can open the URI.
				settings.setShowRating(false);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsario.enterprise.CACHATTO2"));
				// Keeps the store activity out of the back stack once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// startActivity throws when no installed app handles the URI. The failure is
				// caught and logged, and the dismiss is skipped so the dialog stays open.
				try {
				    startActivity(intent);
					RatingShareDialogFragment.this.dismiss();

				} catch (Exception e) {
					logger.error("Make sure there is at least one Browser app which handles the intent you are calling, exception:\n", e);
				 }
			}
		}).setNegativeButton(getString(R.string.rating_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				settings.setShowRating(false);
				RatingShareDialogFragment.this.dismiss();
			}
		}).setNeutralButton(getString(R.string.rating_remind_me_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// Leaves the preference untouched, so the rating prompt can be offered again
				// later.
				RatingShareDialogFragment.this.dismiss();
			}

		}).create();
		return dialog;
	    }
	    case DIALOG_SHARE_THIS: {
		String title = getString(R.string.app_galsario);
		String message = getString(R.string.share_message);

		AlertDialog.Builder m = new AlertDialog.Builder(getActivity());
		Dialog dialog = m.setTitle(title).setMessage(message)
			.setPositiveButton(getString(R.string.share_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// Records the choice only; unlike the other buttons, this handler calls no
				// dismiss.
				settings.setShowShare(false);

				}
			}).setNegativeButton(getString(R.string.rating_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				settings.setShowShare(false);
				RatingShareDialogFragment.this.dismiss();

				}
			}).setNeutralButton(getString(R.string.rating_remind_me_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				RatingShareDialogFragment.this.dismiss();

				}
			}).create();

		return dialog;
	    }
	    default:
		break;
	}
	return null;
    }
}
