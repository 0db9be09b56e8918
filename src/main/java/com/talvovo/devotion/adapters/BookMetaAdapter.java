/*
 * Lists book versions with checkboxes to enable each one and to download or delete it, and shows a
 * progress wheel while a download runs. Rows bind straight from the bookMetas list passed in,
 * which the adapter does not copy and never changes. Clicks on either checkbox are routed by view
 * id to the Listener, along with the row position, its BookMeta and the box's new checked state.
 */
package com.talvovo.devotion.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.views.progress.ProgressWheel;

import java.util.List;

public class BookMetaAdapter extends RecyclerView.Adapter<BookMetaAdapter.ViewHolder> {
    private final List<BookMeta> bookMetas;
    private final Listener listener;

    public interface Listener {
        void onDownloadDelete(int position, BookMeta bookMeta, boolean checked);

        void onEnabledChanged(int position, BookMeta bookMeta, boolean checked);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CheckBox deleteBox;
        private final CheckBox enabledBox;
        private final Listener listener;
        private final ProgressWheel progressWheel;
        private final TextView title;

        ViewHolder(View itemView, Listener listener) {
            super(itemView);
            this.listener = listener;
            this.title = (TextView) itemView.findViewById(R.id.text);
            this.enabledBox = (CheckBox) itemView.findViewById(R.id.versions_enable);
            this.enabledBox.setOnClickListener(this);
            this.deleteBox = (CheckBox) itemView.findViewById(R.id.versions_download_delete);
            this.deleteBox.setOnClickListener(this);
            this.progressWheel = (ProgressWheel) itemView.findViewById(R.id.progress);
        }

        void bind(BookMeta bookMeta) {
            // A positive downloadId marks a download in progress; 0 or less means there is none.
            boolean isDownloading = bookMeta.downloadId > 0;
            this.title.setText(bookMeta.getTitle());
            this.enabledBox.setChecked(bookMeta.localEnabled);
            if (isDownloading) {
                // While downloading, both checkboxes are hidden, so neither can be tapped until
                // the row is rebound without a download.
                this.enabledBox.setVisibility(View.GONE);
                this.deleteBox.setVisibility(View.GONE);
                this.progressWheel.setVisibility(View.VISIBLE);
                this.progressWheel.setProgress(bookMeta.downloadProgress);
                // Progress of 0 or below gives no amount to draw, so the wheel spins without a set
                // length instead.
                if (bookMeta.downloadProgress <= 0) {
                    this.progressWheel.spin();
                    return;
                }
                this.progressWheel.stopSpinning();
                // percent to degrees of the wheel's arc
                this.progressWheel.progressDegrees = (int) (bookMeta.downloadProgress * 3.6f);
                // Writing progressDegrees directly does not redraw the view, so invalidate() is
                // needed; for example, 50 percent gives 180 degrees, half the circle.
                this.progressWheel.invalidate();
                return;
            }
            // INVISIBLE keeps the box's layout space, so default versions offer no delete box yet
            // keep the same row layout.
            this.deleteBox.setVisibility(bookMeta.isDefault() ? View.INVISIBLE : View.VISIBLE);
            this.progressWheel.setVisibility(View.GONE);
            // The delete box is checked for a version that is available, so a tap that unchecks it
            // is what onDownloadDelete then reports.
            if (bookMeta.available()) {
                this.enabledBox.setVisibility(View.VISIBLE);
                this.deleteBox.setChecked(true);
                return;
            }
            this.enabledBox.setVisibility(View.GONE);
            this.deleteBox.setChecked(false);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // -1 while the row is being removed or the list rebound: the tap reaches no book.
            if (position < 0) {
                return;
            }
            switch (view.getId()) {
                case R.id.versions_download_delete:
                    // A CheckBox toggles before its click listener runs, so isChecked() here is
                    // the state after the tap.
                    this.listener.onDownloadDelete(position, BookMetaAdapter.this.bookMetas.get(position), this.deleteBox.isChecked());
                    return;
                case R.id.versions_enable:
                    this.listener.onEnabledChanged(position, BookMetaAdapter.this.bookMetas.get(position), this.enabledBox.isChecked());
                    return;
                default:
                    return;
            }
        }
    }

    public BookMetaAdapter(Listener listener, List<BookMeta> bookMetas) {
        // Kept by reference; the adapter does not observe the list, so changes show only after the
        // caller notifies it.
        this.listener = listener;
        this.bookMetas = bookMetas;
    }

    @Override
    public int getItemCount() {
        return this.bookMetas.size();
    }

    public BookMeta getBookMeta(int position) {
        return this.bookMetas.get(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getBookMeta(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_meta_item, parent, false);
        return new ViewHolder(view, this.listener);
    }
}
