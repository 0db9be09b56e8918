// Stand-in for the BaseTableAdapter of the (forked, not served) TableFixHeaders library, under the
// name the app calls (com.inqbarna.tablefixheaders.b.a). A table adapter hands the table its row
// and column counts, each row's height and column's width in pixels, and a view per cell. Row -1
// is the fixed header row and column -1 the fixed first column. Names are those the app calls:
// a getRowCount, b getColumnCount, c getHeight, d getWidth, e getView, f getItemViewType,
// i notifyDataSetChanged.
package com.inqbarna.tablefixheaders.b;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class a {

    private final DataSetObservable observable = new DataSetObservable();

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /** notifyDataSetChanged: the table measures and binds every shown cell again. */
    public void i() {
        observable.notifyChanged();
    }

    /** Number of rows, not counting the header row. */
    public abstract int a();

    /** Number of columns, not counting the first column. */
    public abstract int b();

    /** Height of a row in pixels; row -1 is the header. */
    public abstract int c(int row);

    /** Width of a column in pixels; column -1 is the first column. */
    public abstract int d(int column);

    /** The view of a cell, reusing convertView (of the same item view type) when given. */
    public abstract View e(int row, int column, View convertView, ViewGroup parent);

    /** View type of a cell, from 0 to getViewTypeCount() - 1. */
    public abstract int f(int row, int column);

    public abstract int getViewTypeCount();
}
