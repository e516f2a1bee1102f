/*
 * Base for items whose selected state is derived from a value of type R by the subclass's
 * computeSelected. When the state flips, the item tells its own listener and then its
 * SelectionGroup, which tracks the item by getId.
 */
package com.galsario.remote.selection;

public abstract class SelectableItem<V, R> implements SelectionGroup.Identifiable<V> {
    private boolean selected;
    /**
     * Used by SelectionGroup as the item's bit index.
     */
    private int id;

    private SelectionGroup.SelectionListener<V> listener;
    private SelectionGroup group;

    public SelectableItem(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Recomputes the selection state from the given value and notifies
     * the listener and the group when it changes.
     */
    protected void updateSelected(R r) {
        final boolean previous = isSelected();
        final boolean next = computeSelected(r);
        this.selected = next;
        if (next != previous) {
            notifyListener(next);
            // Reads the group once into a local, so the null check and the call use the same
            // reference.
            SelectionGroup g = this.group;
            if (g != null) {
                g.setItemSelected(this, this.selected);
            }
        }
    }

    protected abstract boolean computeSelected(R r);

    protected void notifyListener(boolean selected) {
        SelectionGroup.SelectionListener<V> l = listener;
        // With no listener set, the change is silently skipped, but the group is still updated.
        if (l != null) {
            l.onSelectionChanged(group, this, selected);
        }
    }
}
