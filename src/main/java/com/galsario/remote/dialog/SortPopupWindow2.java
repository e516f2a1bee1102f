/*
 * A popup with two single-choice groups of checked views, one for the sort key (name, OS, status)
 * and one for the direction (ascending, descending). The constructor inflates the layout, wires
 * the submit button and each option to onClick, and restores the checks from UserPrefs. Each click
 * re-checks the tapped option within its group, reads both groups back as string codes, saves them
 * to UserPrefs and calls the listener. The submit button takes the same path but changes no check.
 * setListener must therefore be called before the user taps anything.
 */
package com.galsario.remote.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.preference.UserPrefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortPopupWindow2 extends PopupWindow implements View.OnClickListener {

    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    private final UserPrefs settings;

    public interface SortListener {
	void onSortChanged();
    }

    private SortListener listener;
    private CheckedTextView sortByName;
    private CheckedTextView sortByOs;
    private CheckedTextView sortByStatus;

    private CheckedTextView sortAscending;
    private CheckedTextView sortDescending;

    public SortPopupWindow2(Context context, UserPrefs settings) {

	this.settings = settings;

	final View view = LayoutInflater.from(context).inflate(R.layout.sort_view_layout, null, false);
	setContentView(view);
	setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
	setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

	// Together with focusability, touches outside the popup dismiss it and the popup receives key
	// events.
	setOutsideTouchable(true);
	setFocusable(true);

	((Button) view.findViewById(R.id.submit_sort)).setOnClickListener(this);

	sortByName = view.findViewById(R.id.sortby_name);
	sortByName.setOnClickListener(this);
	sortByOs = view.findViewById(R.id.sortby_os);
	sortByOs.setOnClickListener(this);
	sortByStatus = view.findViewById(R.id.sortby_status);
	sortByStatus.setOnClickListener(this);

	sortAscending = view.findViewById(R.id.sortby_ascending);
	sortAscending.setOnClickListener(this);
	sortDescending = view.findViewById(R.id.sortby_descending);
	sortDescending.setOnClickListener(this);

	restoreState();
    }

    public void setListener(SortListener listener) {
	this.listener = listener;
    }

    @Override
    public void onClick(View view) {
	// The submit button matches no case, so it only saves the current checks and notifies.
	switch(view.getId()) {
	    case R.id.sortby_name:
	    case R.id.sortby_os:
	    case R.id.sortby_status:
		checkSortBy(sortByFromId(view.getId()));
		break;
	    case R.id.sortby_ascending:
	    case R.id.sortby_descending:
		checkSortOrder(orderFromId(view.getId()));
		break;
	}
	// Reads the state back from the views rather than from the clicked id, so the untouched group
	// keeps its current value.
	final String sortBy = getSortBy();
	final String sortOrder = getSortOrder();
	settings.setServersSortType(sortBy);
	settings.setServersSortOrder(sortOrder);
	// Throws if no listener was set.
	listener.onSortChanged();
    }

    // 0: name, 1: OS, 2: status
    private int sortByFromId(int id) {
	switch(id) {
	    case R.id.sortby_name:
		return 0;
	    case R.id.sortby_os:
		return 1;
	    case R.id.sortby_status:
		return 2;
	}
	// onClick passes only the three sort-key ids, so this fallback is not reached from there.
	return 0;
    }

    /**
     * Checks exactly one option; a type outside 0 to 2 clears all three, after which getSortBy
     * reports status. Example: checkSortBy(5) leaves nothing checked and yields
     * "SORT_BY_COMPUTER_STATUS".
     */
    private void checkSortBy(int type) {
	logger.trace("type:{}", type);
	sortByName.setChecked(type == 0);
	sortByOs.setChecked(type == 1);
	sortByStatus.setChecked(type == 2);
    }

    // 0: ascending, 1: descending
    private int orderFromId(int id) {
	switch(id) {
	    case R.id.sortby_ascending:
		return 0;
	    case R.id.sortby_descending:
		return 1;
	}
	return 0;
    }

    private void checkSortOrder(int order) {
	sortAscending.setChecked(order == 0);
	sortDescending.setChecked(order == 1);
    }

    /**
     * Name wins over OS, and status is the fallback when neither of the first two is checked.
     */
    private String getSortBy() {
	if(sortByName.isChecked()) {
	    return "SORT_BY_COMPUTER_NAME";
	}
	if(sortByOs.isChecked()) {
	    return "SORT_BY_COMPUTER_OS";
	}
	return "SORT_BY_COMPUTER_STATUS";
    }

    private String getSortOrder() {
	// Anything other than a checked ascending option, including nothing checked, counts as
	// descending.
	if(sortAscending.isChecked()) {
	    return "SORT_IN_Ascending_ORDER";
	}
	return "SORT_IN_Descending_ORDER";
    }

    private void restoreState() {
	final String sortType = settings.getServersSortType();
	final String sortOrder = settings.getServersSortOrder();

	// A string switch throws on null, and an unrecognised stored value leaves the checks as
	// inflated from the layout.
	switch(sortType) {
	    case "SORT_BY_COMPUTER_NAME":
		checkSortBy(0);
		break;
	    case "SORT_BY_COMPUTER_OS":
		checkSortBy(1);
		break;
	    case "SORT_BY_COMPUTER_STATUS":
		checkSortBy(2);
		break;
	}
	switch(sortOrder) {
	    case "SORT_IN_Ascending_ORDER":
		checkSortOrder(0);
		break;
	    case "SORT_IN_Descending_ORDER":
		checkSortOrder(1);
		break;
	}
    }
}
