package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.b;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.preference.AppPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatingShareDialogFragment extends androidx.fragment.app.c {

    static private final Logger logger = LoggerFactory.getLogger("ST-View");


    public enum DialogType {
	DIALOG_RATING,
	DIALOG_SHARE_THIS,
    };

    @Override
    public Dialog a(Bundle savedInstanceState) {

	final AppPreferences settings = new AppPreferences(v().getApplicationContext());
	// The "type" argument is read as a DialogType ordinal; a value outside that range throws
	// ArrayIndexOutOfBoundsException on the next line.
	final int type = p().getInt("type");

	switch(DialogType.values()[type]) {
	    case DIALOG_RATING: {
		String title = a(R.string.rating_title);
		String message = a(R.string.rating_message);

		b.a_2 m = new b.a_2(v());
		final Dialog dialog = m.a(title).b(message)
			.a(a(R.string.rating_yes), 	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// Rating is turned off before the store is opened, so it stays off even when no
				// app can handle the intent and the catch below runs.
				settings.setShowRating(false);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsario.enterprise.CACHATTO2"));
				// The launched store activity is not kept in the back stack once the user leaves
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				try {
				    a(intent);
					RatingShareDialogFragment.this.a();

				} catch (Exception e) {
					logger.error("Make sure there is at least one Browser app which handles the intent you are calling, exception:\n", e);
				 }
			}
		}).b(a(R.string.rating_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				settings.setShowRating(false);
				RatingShareDialogFragment.this.a();
			}
		}).c(a(R.string.rating_remind_me_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// Remind me later leaves the rating preference untouched.
				RatingShareDialogFragment.this.a();
			}

		}).b();
		return dialog;
	    }
	    case DIALOG_SHARE_THIS: {
		String title = a(R.string.app_galsario);
		String message = a(R.string.share_message);

		b.a_2 m = new b.a_2(v());
		Dialog dialog = m.a(title).b(message)
			.a(a(R.string.share_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				settings.setShowShare(false);

				}
			}).b(a(R.string.rating_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				settings.setShowShare(false);
				RatingShareDialogFragment.this.a();

				}
			}).c(a(R.string.rating_remind_me_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				RatingShareDialogFragment.this.a();

				}
			}).b();

		return dialog;
	    }
	    default:
		break;
	}
	// Reached only if a DialogType value has no case above.
	return null;
    }
}
