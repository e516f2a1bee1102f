/*
 * Tracks selected item ids in a BitSet and calls the group listener only when the all-selected
 * condition flips.
 */
package com.galsario.remote.selection;

import java.util.ArrayList;
import java.util.BitSet;

public class SelectionGroup {
    public interface Identifiable<V> {
        int getId();
    }

    public interface SelectionListener<V> {
        void onSelectionChanged(SelectionGroup group, Identifiable<V> item, boolean selected);
    }

    private BitSet selectionBits = new BitSet();
    private ArrayList<Identifiable<?>> items = new ArrayList<Identifiable<?>>();

    private SelectionListener<?> listener;

    public boolean isAllSelected() {
        // Compares the number of set bits with the number of items; when both are zero, this is
        // true.
        return selectionBits.cardinality() == items.size();
    }

    public void setItemSelected(Identifiable<?> item, boolean selected) {
        final boolean previous = isAllSelected();
        // The id is the bit index, so a negative id throws. Example: with 3 items and bits 0 and 1
        // set, setting bit 2 flips the result to true and the listener is called.
        selectionBits.set(item.getId(), selected);
        final boolean next = isAllSelected();
        if (previous != next) {
            SelectionListener<?> l = listener;
            if (l != null) {
                // A null item marks a group-level event rather than one about a single item.
                l.onSelectionChanged(this, null, next);
            }
        }
    }
}
