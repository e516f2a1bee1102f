/*
 * Popup for choosing a file sort field (name, date, type or size) and direction, saving each
 * change to UserPrefs at once and telling the listener. The constructor inflates the layout,
 * routes clicks on every check view and on the submit button to onClick, then restoreSelection
 * checks the views saved in preferences. onClick updates one check group, reads both groups back
 * as enum ordinals, stores them and calls onSortChanged. The four field views and the two
 * direction views each act as a radio group, kept exclusive by setSortTypeChecked and
 * setSortOrderChecked.
 */
package com.galsario.remote.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.utils.FileSortComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortPopupWindow extends PopupWindow implements View.OnClickListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    private final UserPrefs preferences;
    private SortListener sortListener;

    private CheckedTextView nameCheck;
    private CheckedTextView dateCheck;
    private CheckedTextView typeCheck;
    private CheckedTextView sizeCheck;
    private CheckedTextView ascendingCheck;
    private CheckedTextView descendingCheck;

    public SortPopupWindow(Context contexty, UserPrefs userPrefs) {
        preferences = userPrefs;
        View view = LayoutInflater.from(contexty).inflate(R.layout.file_sort_view_layout, null, false);
        this.setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touch together with focusable lets a tap outside the popup dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
        Button submit = (Button) view.findViewById(R.id.submit_sort);
        submit.setOnClickListener(this);
        nameCheck = (CheckedTextView) view.findViewById(R.id.sortby_name);
        nameCheck.setOnClickListener(this);
        dateCheck = (CheckedTextView) view.findViewById(R.id.sortby_date);
        dateCheck.setOnClickListener(this);
        typeCheck = (CheckedTextView) view.findViewById(R.id.sortby_type);
        typeCheck.setOnClickListener(this);
        sizeCheck = (CheckedTextView) view.findViewById(R.id.sortby_size);
        sizeCheck.setOnClickListener(this);
        ascendingCheck = (CheckedTextView) view.findViewById(R.id.sortby_ascending);
        ascendingCheck.setOnClickListener(this);
        descendingCheck = (CheckedTextView) view.findViewById(R.id.sortby_descending);
        descendingCheck.setOnClickListener(this);

        // With null preferences nothing is checked, so the first click falls back to size and
        // descending in the index getters.
        restoreSelection();
    }

    public interface SortListener {
        void onSortChanged();
    }

    public void setSortListener(SortListener listener) {
        sortListener = listener;
    }

    /**
     * Any click, including the submit button that hits the default case, saves the current choice
     * and notifies. setSortListener must be called before the popup is shown, because sortListener
     * is used here without a null check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sortby_name:
            case R.id.sortby_date:
            case R.id.sortby_type:
            case R.id.sortby_size:
                // Example: tapping date unchecks name, type and size, then getSortTypeIndex
                // returns the ordinal of SORT_BY_FILE_DATE.
                setSortTypeChecked(toSortType(v.getId()));
                break;
            case R.id.sortby_ascending:
            case R.id.sortby_descending:
                setSortOrderChecked(toSortOrder(v.getId()));
                break;
            default:
                break;
        }
        int type = getSortTypeIndex();
        int order = getSortOrderIndex();
        // Stores ordinals, so saved values follow the declaration order of the enums in
        // FileSortComparator.
        preferences.setFileSortType(type);
        preferences.setFileSortOrder(order);
        sortListener.onSortChanged();
    }

    /**
     * Any id other than the descending view maps to ascending.
     */
    private FileSortComparator.SortOrder toSortOrder(int id) {
        FileSortComparator.SortOrder sortOrder = FileSortComparator.SortOrder.ASCENDING_ORDER;
        switch (id) {
            case R.id.sortby_descending:
                sortOrder = FileSortComparator.SortOrder.DESCENDING_ORDER;
                break;
            case R.id.sortby_ascending:
            default:
                break;
        }
        return sortOrder;
    }

    /**
     * An unknown id falls back to sorting by name.
     */
    private FileSortComparator.SortType toSortType(int id) {
        FileSortComparator.SortType sortType = FileSortComparator.SortType.SORT_BY_FILE_NAME;
        switch (id) {
            case R.id.sortby_date:
                sortType = FileSortComparator.SortType.SORT_BY_FILE_DATE;
                break;
            case R.id.sortby_size:
                sortType = FileSortComparator.SortType.SORT_BY_FILE_SIZE;
                break;
            case R.id.sortby_type:
                sortType = FileSortComparator.SortType.SORT_BY_FILE_TYPE;
                break;
            case R.id.sortby_name:
                sortType = FileSortComparator.SortType.SORT_BY_FILE_NAME;
                break;
            default:
                break;
        }
        return sortType;
    }

    /**
     * Checks exactly the view matching type and unchecks the other three.
     */
    private void setSortTypeChecked(FileSortComparator.SortType type) {
        logger.trace("type:{}", type);
        nameCheck.setChecked(type == FileSortComparator.SortType.SORT_BY_FILE_NAME);
        dateCheck.setChecked(type == FileSortComparator.SortType.SORT_BY_FILE_DATE);
        sizeCheck.setChecked(type == FileSortComparator.SortType.SORT_BY_FILE_SIZE);
        typeCheck.setChecked(type == FileSortComparator.SortType.SORT_BY_FILE_TYPE);
    }

    private void setSortOrderChecked(FileSortComparator.SortOrder order) {
        ascendingCheck.setChecked(order == FileSortComparator.SortOrder.ASCENDING_ORDER);
        descendingCheck.setChecked(order == FileSortComparator.SortOrder.DESCENDING_ORDER);
    }

    /**
     * Checked in the order name, date, type; when none of these is checked the result is size,
     * even if the size view is unchecked too.
     */
    private int getSortTypeIndex() {
        FileSortComparator.SortType type;
        if (nameCheck.isChecked()) {
            type = FileSortComparator.SortType.SORT_BY_FILE_NAME;
        } else if (dateCheck.isChecked()) {
            type = FileSortComparator.SortType.SORT_BY_FILE_DATE;
        } else if (typeCheck.isChecked()) {
            type = FileSortComparator.SortType.SORT_BY_FILE_TYPE;
        } else {
            type = FileSortComparator.SortType.SORT_BY_FILE_SIZE;
        }
        return type.ordinal();
    }

    /**
     * Anything but a checked ascending view counts as descending.
     */
    private int getSortOrderIndex() {
        FileSortComparator.SortOrder order;
        if (ascendingCheck.isChecked()) {
            order = FileSortComparator.SortOrder.ASCENDING_ORDER;
        } else {
            order = FileSortComparator.SortOrder.DESCENDING_ORDER;
        }
        return order.ordinal();
    }

    /**
     * Reapplies the saved field and direction to the check views; called only from the
     * constructor, so it shows the preferences as they stood when the popup was built.
     */
    private void restoreSelection() {
        if (preferences == null) return;
        FileSortComparator.SortType type = preferences.getFileSortType();
        FileSortComparator.SortOrder order = preferences.getFileSortOrder();
        switch (type) {
            case SORT_BY_FILE_NAME:
                setSortTypeChecked(FileSortComparator.SortType.SORT_BY_FILE_NAME);
                break;
            case SORT_BY_FILE_DATE:
                setSortTypeChecked(FileSortComparator.SortType.SORT_BY_FILE_DATE);
                break;
            case SORT_BY_FILE_TYPE:
                setSortTypeChecked(FileSortComparator.SortType.SORT_BY_FILE_TYPE);
                break;
            case SORT_BY_FILE_SIZE:
                setSortTypeChecked(FileSortComparator.SortType.SORT_BY_FILE_SIZE);
                break;
            default:
                break;
        }

        switch (order) {
            case ASCENDING_ORDER:
                setSortOrderChecked(FileSortComparator.SortOrder.ASCENDING_ORDER);
                break;
            case DESCENDING_ORDER:
                setSortOrderChecked(FileSortComparator.SortOrder.DESCENDING_ORDER);
                break;
            default:
                break;
        }
    }
}
