// Stand-in for the unnamed utility library's cursor-backed RecyclerView adapter (called as h.c.a.CursorRecyclerViewAdapter):
// rows come from a Cursor, ids from its "_id" column, and swapCursor replaces the data.
package h.c.a;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;
    private boolean dataValid;
    private int idColumn;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Cursor cursor) {
        setHasStableIds(true);
        swapCursor(cursor);
    }

    /**
     * Binds the row the cursor has been moved to.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("Cannot move cursor to position " + position);
        }
        onBindViewHolder(holder, cursor);
    }

    /**
     * Replaces the cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        if (old != null) {
            old.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
            idColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            idColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return old;
    }
}
