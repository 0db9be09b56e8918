// Stand-in for the BaseTableAdapter of the (forked, not served) TableFixHeaders library, in the
// package the app calls (com.inqbarna.tablefixheaders.b). A table adapter hands the table its row
// and column counts, each row's height and column's width in pixels, and a view per cell. Row -1
// is the fixed header row and column -1 the fixed first column.
package com.inqbarna.tablefixheaders.b;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTableAdapter {

    private final DataSetObservable observable = new DataSetObservable();

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /** The table measures and binds every shown cell again. */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    /** Number of rows, not counting the header row. */
    public abstract int getRowCount();

    /** Number of columns, not counting the first column. */
    public abstract int getColumnCount();

    /** Height of a row in pixels; row -1 is the header. */
    public abstract int getHeight(int row);

    /** Width of a column in pixels; column -1 is the first column. */
    public abstract int getWidth(int column);

    /** The view of a cell, reusing convertView (of the same item view type) when given. */
    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    /** View type of a cell, from 0 to getViewTypeCount() - 1. */
    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();
}
