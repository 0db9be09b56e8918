/*
 * Shows several versions of a text side by side as a scrolling table with fixed headers: one
 * column per version, one row per verse index, a left column of row numbers and reference icons,
 * and a top row of version codes. setData fills the books, verse lists and reference counts, and
 * getView and getHeight read that state to build cells. getHeight caches row heights in
 * cellHeights, and only setData and setFonts clear that cache. Cell text comes from getCellText.
 * buildCellText then adds search highlights and a dashed underline for selected or bookmarked
 * verses. Taps, long presses and icon clicks go to the CellActionListener through holders that are
 * stored as view tags. setSelection must be called before any cell text is built with a text view,
 * because selectedVerses is read without a null check.
 */
package com.talvovo.devotion.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.Bookmark;
import com.talvovo.devotion.data.reader.BookmarkUser;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.data.reader.VerseMeta;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.util.DisplayUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.StringUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.talvovo.views.TapGestureListener;
import com.inqbarna.tablefixheaders.FastScrollView;
import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerseTableAdapter extends com.inqbarna.tablefixheaders.b.BaseTableAdapter implements FastScrollView.SectionIndexer {

    // view types
    private static final int TYPE_CORNER = 0;
    /**
     * View type ids returned by getItemViewType and counted by getViewTypeCount (4). The table
     * uses them to recycle views of the same kind.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COLUMN = 2;
    private static final int TYPE_CELL   = 3;

    // cached row heights
    private final SparseIntArray cellHeights = new SparseIntArray();
    // highlight styles
    private final CharacterStyle[] highlightStyles;
    // columns width (in pixels)
    private final int screenWidth;
    /**
     * Width of the row-number column, read from a dimension. otherColumnWidth is derived from it
     * and from screenWidth.
     */
    private final int firstColumnWidth;
    private final int cellPadding;
    // main text-view to calculate cell height
    private final TextView measureView;
    // dashed line
    private final float strokeWidth;
    /**
     * Dash geometry read once in the constructor. It is passed to the measuring span and to every
     * TextCellHolder, so measured and drawn cells use the same underline.
     */
    private final float dashLength;
    private final float dotLength;
    private final float dashOffset;
    /**
     * Span used only while measuring in getHeight. It is bound to measureView, and buildCellText
     * changes its color on each call.
     */
    private final h.c.d.DashedUnderlineSpan dashedStyle;
    // reference counters
    private SparseIntArray crossRefCounts;
    /**
     * Per-verse reference counts keyed by globalId and replaced by setData. A key that is absent
     * reads as 0 from SparseIntArray.get, which means no icon.
     */
    private SparseIntArray placeRefCounts;
    private SparseIntArray personRefCounts;
    // popup
    private h.a.a.Tooltip tooltip;
    /**
     * Receives every cell, icon and tooltip event. Holders keep it only through weak references,
     * while this field keeps a strong one.
     */
    private CellActionListener listener;
    private int bottomPadding;
    /**
     * Width in pixels of every version column. setData recomputes it from the number of versions.
     */
    private int otherColumnWidth;
    // preferences
    private Typeface typeface;
    /**
     * Default text size in pixels, taken from measureView. applyFont uses it when a book has no
     * font entry of its own.
     */
    private float textSize;
    private float lineSpacingMultiplier  = 1f;
    private float lineSpacingExtra = 0f;
    // settings
    private int versionCount  = 0;
    /**
     * Length of the longest verse list among the versions. It is the row count, so shorter
     * versions show empty cells in the extra rows.
     */
    private int maxVerseCount = 0;
    /**
     * True unless setData finds more than one book and at least one of them reports isIVersed. In
     * word mode cells show the plain word and the left column also shows row numbers.
     */
    private boolean wordMode       = true;
    /**
     * Column order: the book at index i feeds column i, and its key finds its verses in
     * versesByVersion.
     */
    private ArrayList<BookMeta> books = new ArrayList<>();
    /**
     * Verse lists keyed by book key. setData copies the caller's map into this one.
     */
    private Map<String, List<Verse>> versesByVersion = new HashMap<>();
    /**
     * Book whose verses are toggled and painted as selected. toggleVerse sets it on the first
     * selection and clears it when the selection becomes empty.
     */
    private BookMeta selectedBook     = null;
    /**
     * Selected verses keyed by globalId. The map is shared with the caller through setSelection,
     * so changes made here show up there.
     */
    private SparseArray<SelectedVerse> selectedVerses = null;
    /**
     * Bookmarks grouped by the globalId of each bookmark. The map comes from the constructor and
     * addBookmark adds to it.
     */
    private SparseArray<List<BookmarkUser>> userBookmarks;
    private boolean     zebraStripes = false;
    private boolean     fullScreen   = false;
    /**
     * Search tokens keyed by book key. buildCellText paints every token of a column's book key
     * wherever it occurs in that column.
     */
    private Map<String, List<String>> highlights = new HashMap<>();
    /**
     * Held weakly so the adapter does not keep a recycled corner view alive. getView replaces it
     * every time it binds the corner cell.
     */
    private WeakReference<ImageButton> fullScreenButton = new WeakReference<>(null);
    /**
     * Font overrides keyed by book key and applied per column by applyFont.
     */
    private Map<String, BaseFont> fonts = new HashMap<>();
    /**
     * Shared by all person rows in the tooltip. It reads the row and id that showPersonTooltip
     * stored as tags, reports them, then dismisses the tooltip.
     */
    private View.OnClickListener personClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int     row = (int) view.getTag(R.id.tag_row);
            long    id  = (long) view.getTag(R.id.tag_id);
            VerseTableAdapter.this.listener.onRowItemClick(row, id);
            hideTooltip();
        }
    };

    /**
     * Reads sizes from resources and uses a detached word_item view as a measuring view. Typeface,
     * size and spacing captured from that view become the defaults for applyFont.
     */
    public VerseTableAdapter(Context context, CellActionListener listener,
                             SparseArray<List<BookmarkUser>> userBookmarks) {
        this.listener = listener;

        Resources resources = context.getResources();
        // The row-number column is subtracted from this width. setData later halves it when there
        // are two or more versions.
        this.screenWidth = getScreenSize();
        // first column width
        firstColumnWidth = resources.getDimensionPixelSize(R.dimen.table_width0);
        otherColumnWidth = screenWidth - firstColumnWidth;
        bottomPadding = resources.getDimensionPixelOffset(R.dimen.table_bottom_padding);
        cellPadding = resources.getDimensionPixelSize(R.dimen.table_cell_padding);
        // Inflated without a parent, so it has no LayoutParams. The explicit WRAP_CONTENT params
        // set a few lines below give it some before it is measured.
        measureView = (TextView) getWordView(context, null, null);
        typeface = measureView.getTypeface();
        textSize = measureView.getTextSize();
        // getLineSpacingMultiplier and getLineSpacingExtra only exist from API 16. Older devices
        // keep the field defaults 1 and 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            lineSpacingMultiplier = measureView.getLineSpacingMultiplier();
            lineSpacingExtra = measureView.getLineSpacingExtra();
        }
        // allow resize using LayoutParams with WRAP_CONTENT values
        measureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                               ViewGroup.LayoutParams.WRAP_CONTENT));
        // setup dashed line line-style
        this.strokeWidth = resources.getDimension(R.dimen.dus_stroke_thickness);
        // These three dimensions, with the stroke width, define the dash pattern of the underline.
        this.dotLength = resources.getDimension(R.dimen.dus_path_dot);
        this.dashLength = resources.getDimension(R.dimen.dus_path_dash);
        this.dashOffset = resources.getDimension(R.dimen.dus_offset_y);
        // The gray set here is overwritten whenever buildCellText applies this span.
        this.dashedStyle = new h.c.d.DashedUnderlineSpan(strokeWidth, dotLength, dashLength, dashOffset);
        this.dashedStyle.setTextView(measureView);
        this.dashedStyle.setColor(Color.GRAY);
        // get bookmarks reference
        this.userBookmarks = userBookmarks;
        // initialise style array
        this.highlightStyles = new CharacterStyle[2];
        // Index 0 stays bold. Index 1 is a color span that setHighlight replaces with the caller's
        // color.
        highlightStyles[0] = new StyleSpan(Typeface.BOLD);
        highlightStyles[1] = new ForegroundColorSpan(Color.GREEN);
    }

    // --- METHODS ---
    @SuppressWarnings("deprecation")
    private SpannableStringBuilder buildCellText(int row,
                                                 int column,
                                                 TextView textView,
                                                 h.c.d.DashedUnderlineSpan dottedStyle,
                                                 boolean paint) {
        // build cell text
        String text = getCellText(row, column);
        // Starts from the plain text from getCellText. Search-token spans are added only when
        // paint is true, and the underline only when a text view and a span are both given.
        // HeaderCellHolder and IconCellHolder pass neither, TextCellHolder passes both with paint
        // true, and getHeight passes both with paint false.
        SpannableStringBuilder sb = new SpannableStringBuilder(text);

        // stop measuring header and version icon cell
        if (row < 0 || column < 0) {
            // Header row, left column and corner cells get no spans.
            return sb;
        }

        // stop measuring invalid book
        BookMeta book = getBook(column);
        // Columns past the end of books yield null, and their text is already empty.
        if (book == null) {
            return sb;
        }

        // add highlight spans
        if (paint && highlights.size() > 0) {
            // Tokens are looked up by the column's book key, so each version shows only the tokens
            // stored for its key.
            List<String> highlightTexts = highlights.get(book.key);
            if (highlightTexts != null) {
                for (String highlightText : highlightTexts) {
                    // Each token is matched as literal text, case-insensitively, as the search
                    // screen highlights it, so a query such as "(God" does not throw.
                    Pattern p = Pattern.compile(Pattern.quote(highlightText), Pattern.CASE_INSENSITIVE);
                    // Each match of every token gets its own copy of both highlight styles.
                    // Overlapping tokens simply stack their spans.
                    Matcher m = p.matcher(text);
                    while (m.find()) {
                        int start = m.start();
                        int     end    = m.end();
                        // add multiple styles
                        for (CharacterStyle span : highlightStyles) {
                            // A span object can only sit at one range in a Spannable, and setting
                            // it again moves it. wrap gives each match its own instance.
                            Object wrappedSpan = CharacterStyle.wrap(span);
                            sb.setSpan(wrappedSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
        }

        // add bookmark span
        if (textView != null && dottedStyle != null) {
            // Transparent here means no underline at all. The check below relies on it.
            @ColorInt int spanColor = Color.TRANSPARENT;
            // add selected verse span, if selected
            VerseMeta verse = null;
            Bookmark bookmark = null;
            SelectedVerse selectedVerse = null;
            // Requires setSelection to have been called: selectedVerses is read for every verse
            // found here. getHeight() reaches this path too, because it passes measureView and
            // dashedStyle.
            if ((verse = findVerse(row, book)) != null) {
                // get selected verse
                bookmark = findBookmark(book, verse);
                // Selection is looked up by globalId whatever the column, but the red color
                // applies only when the column's book is selectedBook.
                selectedVerse = this.selectedVerses.get(verse.globalId());
            }
            // select verse?
            if (selectedVerse != null && book.equals(selectedBook) && selectedVerse.highlighted) {
                // A selected verse takes precedence over a bookmark: the bookmark color is used
                // only when no highlighted selection applies.
                spanColor = ContextCompat.getColor(App.getInstance(), R.color.red_50p);
            }
            // else check bookmark
            else if (bookmark != null) {
                // findBookmark matches the bookmark's versionKey to this column's book, so a
                // bookmark colors only its own version's column.
                spanColor = bookmark.color;
                // The default -1 (no color chosen) is replaced by a default that depends on the
                // theme. Any other color, opaque ones too although they are negative, is kept.
                if (spanColor == -1) {
                    if (ThemeUtils.isDarkTheme()) {
                        spanColor = ContextCompat.getColor(App.getInstance(), R.color.white_30p);
                    }
                    else {
                        spanColor = ContextCompat.getColor(App.getInstance(), R.color.black_30p);
                    }
                }
            }

            // any highlighting ?
            if (spanColor != Color.TRANSPARENT) {
                // The span covers the whole cell text. One span object per holder is enough
                // because it is set once per text.
                int length = sb.length();
                // The color is stored on the span itself, so it must be set before the span is
                // attached for this cell.
                dottedStyle.setColor(spanColor);
                sb.setSpan(dottedStyle, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        return sb;
    }

    /**
     * Takes widthPixels in portrait and heightPixels otherwise, so the value comes from the same
     * physical side of the display in either orientation and column widths do not change on
     * rotation.
     */
    private int getScreenSize() {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics();
        return (DisplayUtils.isPortrait()) ? dm.widthPixels : dm.heightPixels;
    }

    // views
    private View getColumnView(View view, ViewGroup parent) {
        // Inflates only when the table offers no recycled view. A recycled view is returned as it
        // is, and IconCellHolder.bind rebinds it.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.word_item_column, parent, false);
        }
        return view;
    }

    /**
     * Same recycling rule as getColumnView. HeaderCellHolder sets the text.
     */
    private View getHeaderView(View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.word_item_header, parent, false);
        }
        return view;
    }

    // dimensions
    private Pair<Integer, Integer> measureCell(int column, Spannable spannable) {
        // Empty text counts as 0 height and 0 lines, so an empty cell never sets the row height.
        if (spannable.length() <= 0) {
            return new Pair<>(0, 0);
        }

        // measureView is shared across all columns and rows, so padding, text and font are reset
        // before every measurement.
        measureView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        measureView.setText(spannable, TextView.BufferType.SPANNABLE);

        // change settings for current column
        applyFont(column, measureView);

        // AT_MOST the column width makes long text wrap as it would in a real cell, and the
        // unspecified height lets it grow to fit every line.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(otherColumnWidth, View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,      View.MeasureSpec.UNSPECIFIED);
        measureView.measure(widthSpec, heightSpec);

        // Returns (height in pixels, line count). getHeight uses the line count to work out the
        // height of a single line.
        int height = measureView.getMeasuredHeight();
        return new Pair<>(height, measureView.getLineCount());
    }

    /**
     * Builds the corner button the first time. A recycled view is cast back to ImageButton as it
     * is.
     */
    private ImageButton getCornerButton(Context context, View view) {
        View corner;
        // create the corner button
        if (view == null) {
            corner = new ImageButton(context);
            // CellClickListener maps this id to onCellClick(-1, -1).
            corner.setId(R.id.action_settings);
            // selectable background
            corner.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(context,
                                                                            android.R.attr.selectableItemBackground));
        }
        else {
            corner = view;
        }

        return (ImageButton) corner;
    }

    // views
    private View getWordView(Context context, View view, ViewGroup parent) {
        // Used both for table cells and, with a null parent, for the measuring view in the
        // constructor.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.word_item, parent, false);
        }
        return view;
    }

    /*
     ***********************************************************************************************
     * PUBLIC METHODS
     ***********************************************************************************************
     */

    public Map<String, String> getHighlightTexts() {
        // Rebuilds one string per book key by joining its tokens with single spaces. Passing the
        // result back to setHighlights gives the same tokens again.
        Map<String, String> ret = new HashMap<>(highlights.size());
        for (Map.Entry<String, List<String>> item : highlights.entrySet()) {
            String text = TextUtils.join(" ", item.getValue());
            ret.put(item.getKey(), text);
        }
        return ret;
    }

    /**
     * Collects the VerseMeta of every entry in selectedVerses, in the SparseArray's ascending
     * globalId order.
     */
    public List<VerseMeta> getBookmarkedVerses() {
        List<VerseMeta> ret = new ArrayList<>(selectedVerses.size());
        for (int i = 0, size = selectedVerses.size(); i < size; i++) {
            ret.add(selectedVerses.valueAt(i).verseMeta);
        }
        return ret;
    }

    /**
     * Returns the verse meta at this row of the book's list, or null when the book is null, has no
     * list, the row is outside the list or the entry is null.
     */
    VerseMeta findVerse(int row, BookMeta book) {
        if (book != null) {
            // get verse details
            String bookKey = book.key;
            List<Verse> verses = versesByVersion.get(bookKey);
            if (verses != null && row >= 0 && row < verses.size()) {
                Verse verse = verses.get(row);
                if (verse != null) {
                    return verse.verseMeta;
                }
            }
        }
        return null;
    }

    /**
     * Returns at most one verse per book, in column order. Books with no list, or a list too short
     * for this row, are skipped, so the result can be shorter than books.
     */
    public ArrayList<Verse> getVersesAt(int row) {
        // collect the verse at the row from each book
        ArrayList<Verse> rowVerses = new ArrayList<>(versesByVersion.size());
        if (row >= 0) {
            for (BookMeta book : this.books) {
                if (book != null) {
                    String bookKey = book.key;
                    if (this.versesByVersion.containsKey(bookKey)) {
                        List<Verse> verses = this.versesByVersion.get(bookKey);
                        if (verses  != null && row < verses.size()) {
                            rowVerses.add(verses.get(row));
                        }
                    }
                }
            }
        }
        return rowVerses;
    }

    /**
     * True when some bookmark whose range contains verse belongs to the version of an enabled book.
     * Scans every book, bookmark and range entry.
     */
    boolean isVerseBookmarked(VerseMeta verse) {
        // Only enabled books count. A bookmark for a version whose book is disabled does not set
        // the icon.
        for (BookMeta book : books) {
            if (book.enabled) {
                for (int i = 0, size = userBookmarks.size(); i < size; i++) {
                    for (BookmarkUser bookmark : userBookmarks.valueAt(i)) {
                        for (VerseMeta rangeVerse : bookmark.range) {
                            if (rangeVerse.equals(verse) && book.key.equals(bookmark.versionKey)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Treats a null selection map as zero selected.
     */
    public boolean hasSelectedVerses() {
        return getSelectedCount() > 0;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Returns 0 before setSelection has been called.
     */
    public int getSelectedCount() {
        int ret = 0;
        if (this.selectedVerses != null) {
            ret = this.selectedVerses.size();
        }
        return ret;
    }

    /**
     * Sets typeface, size and spacing on a cell from the column's BaseFont if one exists,
     * otherwise from the defaults captured in the constructor. measureCell calls it too, so
     * measured and drawn text use the same settings.
     */
    void applyFont(int column, TextView cell) {

        // default values
        Typeface typeFace = this.typeface;
        // These locals shadow the fields with the same names. The fields stay the defaults that
        // are passed to BaseFont.
        float textSize = this.textSize;
        float lineSpacingExtra = this.lineSpacingExtra;

        // get custom values
        if (column >= 0 && column < this.books.size()) {
            BookMeta book = getBook(column);
            if (book != null) {
                String bookKey = book.key;
                BaseFont fontEntry;
                // Checks containsKey and a non-null value, so a key mapped to null falls back to
                // the defaults.
                if (this.fonts.containsKey(bookKey) && (fontEntry = this.fonts.get(bookKey)) != null) {
                    typeFace = fontEntry.getTypeface();
                    textSize = fontEntry.getSize(this.textSize);
                    lineSpacingExtra = fontEntry.getLineSpacing(this.lineSpacingExtra);
                }
            }
        }

        // change settings for current column
        cell.setTypeface(typeFace, Typeface.NORMAL);
        // Sizes are in pixels because the default came from getTextSize, which returns pixels.
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Only the extra spacing can be overridden per font. The multiplier is always the one
        // captured in the constructor.
        cell.setLineSpacing(lineSpacingExtra, this.lineSpacingMultiplier);
    }

    /**
     * Stripes only change cell backgrounds, so cached heights are kept. With update false the new
     * value appears only when cells are next bound.
     */
    public void setZebraStripes(TableFixHeaders view, boolean value, boolean update) {
        this.zebraStripes = value;
        if (update) {
            notifyDataSetChanged();
            view.forceLayout();
        }
    }

    /**
     * Bookmarks are grouped under the bookmark's own globalId. A new group list is created the
     * first time an id is used.
     */
    public void addBookmark(BookmarkUser user) {
        int globalId = user.globalId();
        List<BookmarkUser> users = userBookmarks.get(globalId);
        if (users == null) {
            users = new ArrayList<>();
            this.userBookmarks.put(globalId, users);
        }
        // ranges go to the end of the list, single verses to the beginning
        if (user.isRange()) {
            // Putting single verses first means findBookmark, scanning a group in order, meets a
            // single-verse bookmark before any range in that group.
            users.add(user);
        }
        else {
            users.add(0, user);
        }
    }

    /**
     * Replaces all table data and clears cached heights. The maps are copied, but the
     * reference-count arrays are stored as they are. versionCount is the number of verse lists,
     * which can differ from books.size().
     */
    public void setData(List<BookMeta> books, Map<String, List<Verse>> versesByVersion,
                        SparseIntArray crossRefCount, SparseIntArray placeRefCount,
                        SparseIntArray personRefCount) {

        // init basic settings
        this.versionCount = versesByVersion.size();
        // Example: lists of 31, 25 and 0 verses give maxVerseCount 31, and the last two columns
        // show empty cells for rows 25 to 30.
        this.maxVerseCount = 0;

        // find max verses
        for (List<Verse> verses : versesByVersion.values()) {
            if (this.maxVerseCount < verses.size()) {
                this.maxVerseCount = verses.size();
            }
        }

        //  initialise cell widths
        this.otherColumnWidth = (this.versionCount < 2) ?
                this.screenWidth - this.firstColumnWidth : this.screenWidth / 2 - this.firstColumnWidth / 2;

        // clear cache
        this.cellHeights.clear();
        // books is cleared before the caller's list is copied in, so passing getBooks() back in
        // would first empty that same list.
        this.books.clear();
        this.versesByVersion.clear();
        this.books.addAll(books);
        this.versesByVersion.putAll(versesByVersion);

        // These arrays are read by getCellFlags without a null check once a verse is found.
        this.crossRefCounts  = crossRefCount;
        this.placeRefCounts  = placeRefCount;
        this.personRefCounts = personRefCount;

        // view mode
        this.wordMode = true;
        // With a single book, word mode always stays on.
        if (books.size() > 1) {
            for (BookMeta book : books) {
                if (book.isIVersed()) {
                    this.wordMode = false;
                    break;
                }
            }
        }
        // Only notifies. Unlike the setters with an update flag, it does not force a layout.
        notifyDataSetChanged();
    }

    /**
     * A null map is ignored and keeps the current fonts. Any other map replaces them, and heights
     * are cleared because a new font changes line breaks.
     */
    public void setFonts(TableFixHeaders view, Map<String, BaseFont> fonts, boolean update) {
        if (fonts == null) {
            return;
        }

        this.fonts.clear();
        this.fonts.putAll(fonts);

        // Cleared even when update is false, so heights are measured again the next time rows are
        // laid out.
        this.cellHeights.clear();
        if (update) {
            notifyDataSetChanged();
            view.forceLayout();
        }
    }

    /**
     * Only the icon is updated here. getView calls this again when it binds a new corner button.
     */
    public void setFullScreen(boolean state) {
        this.fullScreen = state;
        ImageButton btn = this.fullScreenButton.get();
        if (btn != null) {
            btn.setImageResource(this.fullScreen ? R.drawable.fullscreen_exit : R.drawable.fullscreen);
        }
    }

    /**
     * Applies each entry without notifying the table, so the caller must refresh or call
     * setHighlight with update to show the result.
     */
    public void setHighlights(TableFixHeaders view, int color, Map<String, String>highlights) {
        for (Map.Entry<String, String> item : highlights.entrySet()) {
            setHighlight(view, color, item.getKey(), item.getValue(), false);
        }
    }

    /**
     * Replaces the tokens for one book key. Blank text removes that key's highlights. The color
     * replaces the single shared color span, so every book key is then painted in the latest
     * color.
     */
    public void setHighlight(TableFixHeaders view, int color, String key, String text, boolean update) {
        text = text.trim();
        // Removed first so that blank text leaves no entry behind.
        this.highlights.remove(key);
        if (text.length() > 0) {
            // update color highlight
            this.highlightStyles[1] = new ForegroundColorSpan(color);

            // split query into tokens
            String[] clues = text.split(" ");
            // Splitting on single spaces leaves empty pieces between repeated spaces, and the
            // blank check drops them. Example: " light  of " trims to "light  of" and gives the
            // tokens light and of.
            List<String> list = new ArrayList<>();
            for (String clue : clues) {
                if (!StringUtils.isBlank(clue)) {
                    list.add(clue);
                }
            }
            // Token order matters only to getHighlightTexts, which joins the tokens back in this
            // order.
            this.highlights.put(key, list);
        }
        if (update) {
            notifyDataSetChanged();
            view.forceLayout();
        }
    }

    /**
     * Must be called before any cell is built with a text view and before toggleVerse, since both
     * read selectedVerses without a null check. The map is kept by reference, not copied.
     */
    public void setSelection(BookMeta book, SparseArray<SelectedVerse> selectedVerses) {
        this.selectedBook = book;
        this.selectedVerses = selectedVerses;
    }

    /**
     * Builds a vertical list of person entries with dividers, sizes all entries to the widest one,
     * and shows it next to the anchor cell. It also stores the tooltip so that isTooltipShowing
     * and hideTooltip can reach it.
     */
    @SuppressLint("InflateParams") @SuppressWarnings("deprecation")
    public void showPersonTooltip(Context context, int row, View parent, List<Pair<String, Long>> persons) {
        // The anchor's stored row must match the requested row. A view that has been recycled for
        // another row since the request does nothing.
        Integer value = (Integer) parent.getTag(R.id.tag_row);
        // The value is unboxed for this comparison, so the anchor must carry an Integer row tag.
        if (value == row) {
            // get theme colors
            int paddingH    = ScreenUtils.dpToPx(24f);
            int paddingV    = ScreenUtils.dpToPx(12f);
            int divPaddingH = ScreenUtils.dpToPx( 4f);
            int divHeight   = ScreenUtils.dpToPx( 1f);
            int textSecondary =
                    ThemeUtils.getThemeColor(context, R.attr.textColorSecondary);
            @ColorInt int divColor =
                    ThemeUtils.getThemeColor(context, R.attr.colorDivider);
            int backColor = ContextCompat.getColor(context, ThemeUtils.isDarkTheme() ?
                    R.color.gray_800 : R.color.gray_100);

            // build tooltip view
            @SuppressLint("InflateParams")
            View contents = LayoutInflater.from(context).inflate(R.layout.person_tool_tip, null, false);
            // Dividers and text views are added to this layout in alternating order.
            LinearLayout       layout = (LinearLayout) contents.findViewById(R.id.persons_layout);
            int selectableBackground  = ThemeUtils.getThemeAttrResourceId(context, R.attr.selectableItemBackground);

            // step 1: measure text width and add cells to children
            TextView textView;
            int maxTextWidth = 0;
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                divHeight);
            divParams.setMargins(divPaddingH, 0, divPaddingH, 0);
            // n persons give n text views and n-1 dividers, because a divider is added only before
            // entries after the first.
            for (int i = 0; i < persons.size(); i++) {
                // add divider
                Pair<String, Long> person = persons.get(i);
                // Divider layout params are shared by all dividers, which is fine because they
                // never change.
                if (i > 0) {
                    View div = new View(context);
                    div.setBackgroundColor(divColor);
                    div.setLayoutParams(divParams);
                    layout.addView(div);
                }
                // prepare setup
                textView = new AppCompatTextView(context);
                textView.setPadding(paddingH, paddingV, paddingH, paddingV);
                textView.setGravity(Gravity.CENTER);
                // texts
                String personText = person.first;
                // A " | " in a person's text becomes a line break, so one entry can show several
                // lines.
                personText = personText.replace(" | ", "\n");
                textView.setText(personText);
                // Each entry is measured on its own so that the widest one can set a common width
                // in step 2.
                textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                maxTextWidth = Math.max(maxTextWidth, textView.getMeasuredWidth());
                // appearance
                textView.setTextColor(textSecondary);
                textView.setBackgroundResource(selectableBackground);
                // add tags
                textView.setTag(R.id.tag_position, i);
                // personClickListener reads tag_row and tag_id, and tag_id must hold a Long
                // because the listener casts it to long.
                textView.setTag(R.id.tag_row, row);
                textView.setTag(R.id.tag_id, person.second);
                textView.setClickable(true);
                textView.setFocusable(true);
                // All entries share one listener and tell themselves apart only by their tags.
                textView.setOnClickListener(personClickListener);
                layout.addView(textView);
            }

            // step 2: smart resize text view to the width found in step 1
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(maxTextWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The instanceof check skips dividers, which keep MATCH_PARENT and so match the new
            // common width.
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof TextView) {
                    child.setLayoutParams(textParams);
                }
            }

            // step 3: draw tooltip
            contents.setBackgroundColor(backColor);
            // The arrow uses the divider color and the body the gray background picked above for
            // the theme.
            h.a.a.Tooltip.Builder builder = new h.a.a.Tooltip.Builder(context);
            builder.anchorView(parent);
            builder.contentView(contents, 0);
            builder.backgroundColor(backColor);
            builder.arrowColor(divColor);
            builder.gravity(Gravity.END);
            // Touches inside must not dismiss the tooltip, so entry clicks reach
            // personClickListener, which hides it itself.
            builder.dismissOnInsideTouch(false);
            builder.dismissOnOutsideTouch(true);

            // init tooltip
            this.tooltip = builder.build();
            // Replaces any earlier tooltip reference without dismissing the earlier one.
            this.tooltip.show();
        }
    }

    /**
     * False when no tooltip has been shown yet.
     */
    public boolean isTooltipShowing() {
        return this.tooltip != null && this.tooltip.isShowing();
    }

    /**
     * Toggles the selection of the verse at this row and returns 1 when it is now selected, 0 when
     * it was removed, or -1 when no verse is there. Once a selection exists, every toggle acts on
     * selectedBook's verse at the row, whatever column was tapped.
     */
    public int toggleVerse(int row, int column) {
        BookMeta book = this.selectedBook;
        if (book == null) {
            book = getBook(column);
        }
        // -1 is returned for rows beyond the book's list and for columns with no book.
        int result = -1;
        // check valid range
        VerseMeta verse;
        if ((verse = findVerse(row, book)) != null) {
            SelectedVerse selectedVerse;
            // selectedVerses is dereferenced here, so setSelection must have been called.
            if ((selectedVerse = this.selectedVerses.get(verse.globalId())) != null) {
                // mark as not selected
                this.selectedVerses.remove(verse.globalId());
                result = 0;
                // Clearing the book when the last verse is removed lets the next toggle pick the
                // tapped column's book again.
                if (this.selectedVerses.size() <= 0) {
                    this.selectedBook = null;
                }
            }
            else {
                // mark as selected
                selectedVerse = new SelectedVerse(verse, true);
                this.selectedVerses.put(verse.globalId(), selectedVerse);
                result = 1;
                // Only the first selection fixes the book, so later selections stay in one
                // version.
                if (this.selectedBook == null) {
                    this.selectedBook = book;
                }
            }
        }
        return result;
    }


    /*
     ***********************************************************************************************
     * FAST SCROLL METHODS
     ***********************************************************************************************
     */
    @Override
    public Object[] getSections() {
        // Sections are the verse numbers of column 0, one per row. An empty array is returned when
        // that book has no list.
        Object[] sections = new Object[0];
        BookMeta book = getBook(0);
        // get verse details
        if (book != null) {
            String bookKey = book.key;
            List<Verse> verses;
            if ((verses = this.versesByVersion.get(bookKey)) != null) {
                // The array is an Integer array whose elements come from getVerse, so the entries
                // are boxed verse numbers in row order.
                sections = new Integer[verses.size()];
                for (int i = 0; i < verses.size(); i++) {
                    sections[i] = verses.get(i).getVerse();
                }
            }
        }
        return sections;
    }

    /*
     ***********************************************************************************************
     * TABLE-FIX-HEADERS METHODS
     ***********************************************************************************************
     */


    public void clearSelection() {
        // Clears the shared map in place, so the caller's map is emptied too. setSelection must
        // have been called first.
        this.selectedBook = null;
        this.selectedVerses.clear();
    }

    /**
     * Does nothing when no tooltip has been shown.
     */
    public void hideTooltip() {
        if (this.tooltip != null) {
            this.tooltip.dismiss();
        }
    }

    /**
     * Returns the live list, not a copy. setData clears and refills it.
     */
    public ArrayList<BookMeta> getBooks() {
        return this.books;
    }

    /**
     * Rows come from the longest version, so every verse index appears once.
     */
    @Override
    public int getRowCount() {
        return this.maxVerseCount;
    }

    /**
     * One column per verse list passed to setData. The left column and header row are extra.
     */
    @Override
    public int getColumnCount() {
        return this.versionCount;
    }

    /**
     * Row heights are measured once and cached in cellHeights until setData or setFonts clears
     * them; setHighlight and setZebraStripes leave the cache as it is. Every column is measured and
     * the tallest cell sets the row height.
     */
    @Override
    public int getHeight(int row) {
        // measure the row once and cache its height
        if (this.cellHeights.indexOfKey(row) < 0) {
            // Only version columns from 0 up are measured. The row-number column never adds to the
            // height.
            int height = 0;
            int lines = 0;
            // measure text views
            for (int col = 0; col < getColumnCount(); col++) {
                // build text
                SpannableStringBuilder ssb = buildCellText(row, col, measureView, dashedStyle, false);
                // measure cell
                Pair<Integer, Integer> dim = measureCell(col, ssb);
                // The tallest cell and the largest line count across columns are kept separately.
                // They can come from different columns.
                height = Math.max(height, dim.first);
                lines  = Math.max(lines,  dim.second);
            }
            // calculate icons height
            if (row < 0) {
                // The header row gets at least 32dp even when every code is short.
                height = Math.max(ScreenUtils.dpToPx(32f), height);
            }
            else if (lines > 0) {
                // Icon flags come from column 0's verse, the same ones IconCellHolder shows.
                CellFlags flags = getCellFlags(row);
                int iconHeight = ScreenUtils.dpToPx(24f);
                // Average height of one line. Each shown icon adds its 24dp to it. Example: height
                // 120 px in 3 lines with a bookmark and a cross-reference, and 24dp as 48 px,
                // gives 40+96=136 px. Since 120 < 136 the row becomes 136 px.
                int  cellHeight = height / lines;
                if (flags.hasBookmark) {
                    cellHeight += iconHeight;
                }
                if (flags.hasCrossRef) {
                    cellHeight += iconHeight;
                }
                if (flags.hasPlaceRef) {
                    cellHeight += iconHeight;
                }
                if (flags.hasPersonRef) {
                    cellHeight += iconHeight;
                }
                // Single-line rows always take the computed one-line-plus-icons height, even when
                // smaller. Taller rows keep the text height unless the icon stack is taller.
                if ((lines <= 1 && cellHeight > 0) || height < cellHeight) {
                    height  = cellHeight;
                }
                // append bottom margin on the last line ?
                if (row + 1 >= this.maxVerseCount) {
                    // Only the last row gets the bottom padding, so the end of the table can
                    // scroll above the bottom edge.
                    height += this.bottomPadding;
                }
            }
            // Rows with no text in any column and no header are cached as 0.
            this.cellHeights.put(row, height);
        }
        return this.cellHeights.get(row);
    }

    /**
     * Negative columns are the row-number column. Every version column has the same width.
     */
    @Override
    public int getWidth(int column) {
        if (column < 0) {
            return this.firstColumnWidth;
        }
        return this.otherColumnWidth;
    }

    /**
     * Picks a view kind from the row and column signs. It reuses a recycled view where one is
     * given and binds it through the holder kept in its tag.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int row, int column, View view, ViewGroup parent) {
        // Because getItemViewType fixes the kind, a recycled view passed in is already of the
        // layout that the branch below expects.
        int type = getItemViewType(row, column);
        View v;
        // A new click listener is attached each time the corner is bound, replacing the previous
        // one.
        if (type == TYPE_CORNER) {
            ImageButton corner = getCornerButton(parent.getContext(), view);
            v = corner;
            // default listener
            corner.setOnClickListener(new CellClickListener(this.listener));
            // Keeps the latest corner button so setFullScreen can change its icon later.
            this.fullScreenButton = new WeakReference<>(corner);
            setFullScreen(this.fullScreen);
        }
        else if (type == TYPE_HEADER) {
            v = getHeaderView(view, parent);
            HeaderCellHolder holder;
            // A view without a tag is new, and the holder created for it stays with the view for
            // all later binds.
            if (v.getTag() == null) {
                holder = new HeaderCellHolder(v, this.listener);
                v.setTag(holder);
            }
            else {
                holder = (HeaderCellHolder) v.getTag();
            }
            holder.bind(this, row, column);
        }
        else if (type == TYPE_COLUMN) {
            v = getColumnView(view, parent);
            IconCellHolder holder;
            if (v.getTag() == null) {
                // wordMode is read only when the holder is created, so a view made earlier keeps
                // the text visibility of its creation time.
                holder = new IconCellHolder(v, this.listener, wordMode);
                v.setTag(holder);
            }
            else {
                holder = (IconCellHolder) v.getTag();
            }
            holder.bind(this, row, column);
        }
        else {
            v = getWordView(parent.getContext(), view, parent);
            TextCellHolder holder;
            if (v.getTag() == null) {
                // Each text cell holder has its own underline span, built with the same dash
                // geometry as the measuring span.
                holder = new TextCellHolder(v, this.listener, this.strokeWidth, this.dotLength,
                                            this.dashLength, this.dashOffset);
                v.setTag(holder);
            }
            else {
                holder = (TextCellHolder) v.getTag();
            }
            holder.bind(this, row, column);
        }
        return v;
    }

    /**
     * Negative indexes mark the fixed parts of the table: -1 row is the header and -1 column the
     * row-number column.
     */
    @Override
    public int getItemViewType(int row, int column) {
        if (row < 0 && column < 0) {
            return TYPE_CORNER;
        }
        else if (row < 0) {
            return TYPE_HEADER;
        }
        else if (column < 0) {
            return TYPE_COLUMN;
        }
        else {
            return TYPE_CELL;
        }
    }

    /**
     * Section i maps to position i+1, one past the section's own row index.
     */
    @Override
    public int getPositionForSection(int row) {
        return row + 1;
    }

    /**
     * Matches the four TYPE_ constants.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Version cells get the word, prefixed with the verse number outside word mode. The left
     * column gets row+1, the header gets the book code, and the corner gets "#". Any index with no
     * book, list or verse gives an empty string.
     */
    public String getCellText(int row, int column) {
        String text;
        // Both indexes non-negative means a version cell. The other branches cover the row-number
        // column, the header row and the corner.
        if (row >= 0 && column >= 0) {
            if (column < this.books.size()) {
                // get verse details
                BookMeta book = getBook(column);
                if (book != null) {
                    String bookKey = book.key;
                    List<Verse> verses;
                    if (this.versesByVersion.containsKey(bookKey) && row < (verses = this.versesByVersion.get(bookKey)).size()) {
                        Verse verse = verses.get(row);
                        if (verse != null) {
                            // word mode shows the plain word
                            if (this.wordMode) {
                                text = verse.getWord();
                            }
                            // otherwise prefix the verse number, and the chapter when needed
                            else {
                                // Formatting uses the book's language, so digits follow that
                                // locale.
                                Locale wordLanguage = new Locale(book.language);
                                // other columns add the chapter when the first column's first verse is in another chapter
                                if (column > 0) {
                                    // Other columns compare with column 0 so a second version can
                                    // show where its chapters differ from the first one.
                                    BookMeta firstBook = getBook(0);
                                    if (firstBook != null) {
                                        String firstBookKey = firstBook.key;
                                        if (this.versesByVersion.containsKey(firstBookKey)) {
                                            text = String.format(wordLanguage, "%d. %s", verse.getVerse(), verse.getWord());
                                            // Only the first non-null verse of column 0 is
                                            // compared. Example: if column 0 starts in chapter 3
                                            // and this verse is 4:2, the text becomes "4:2. word",
                                            // while chapter 3 verses keep "2. word".
                                            for (Verse firstColumnVerse : this.versesByVersion.get(firstBookKey)) {
                                                if (firstColumnVerse != null) {
                                                    if (firstColumnVerse.getChapter() != verse.getChapter()) {
                                                        text = String.format(wordLanguage, "%d:%d. %s",
                                                                             verse.getChapter(), verse.getVerse(), verse.getWord());
                                                    }
                                                    // The break ends the search after the first non-null
                                                    // verse, whatever the comparison gave.
                                                    break;
                                                }
                                            }
                                        }
                                        else {
                                            text = String.format(wordLanguage, "%d. %s", verse.getVerse(), verse.getWord());
                                        }
                                    }
                                    else {
                                        text = String.format(wordLanguage, "%d. %s", verse.getVerse(), verse.getWord());
                                    }
                                }
                                else {
                                    text = String.format(wordLanguage, "%d. %s", verse.getVerse(), verse.getWord());
                                }
                            }
                        }
                        else {
                            text = "";
                        }
                    }
                    else {
                        text = "";
                    }
                }
                else {
                    text = "";
                }
            }
            else {
                text = "";
            }
        }
        else {
            // Row-number column: row 0 shows "1".
            if (row >= 0) {
                text = String.valueOf(row + 1);
            }
            else if (column >= 0) {
                if (column < this.books.size()) {
                    BookMeta book = getBook(column);
                    if (book != null) {
                        // The header shows the short book code.
                        text = book.code;
                    }
                    else {
                        text = "";
                    }
                }
                else {
                    text = "";
                }
            }
            else {
                // The corner text is "#". Its measured height still counts toward the header row
                // through getHeight.
                text = "#";
            }
        }
        return text;
    }

    /**
     * Returns the first bookmark, scanning groups in ascending globalId order, whose range
     * contains the verse and whose version key matches the book. A null book matches a bookmark of
     * any version.
     */
    Bookmark findBookmark(BookMeta book, VerseMeta verse) {
        for (int i = 0, size = this.userBookmarks.size(); i < size; i++) {
            for (BookmarkUser bookmark : this.userBookmarks.valueAt(i)) {
                for (VerseMeta rangeVerse : bookmark.range) {
                    // Matching uses VerseMeta.equals against every entry of each range.
                    if (rangeVerse.equals(verse) && (book == null || book.key.equals(bookmark.versionKey))) {
                        return bookmark;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flags come from column 0's book only, so every column in a row shares one icon set.
     */
    CellFlags getCellFlags(int row) {
        boolean bookmark  = false;
        boolean crossRef  = false;
        boolean placeRef  = false;
        boolean personRef = false;

        // With no books, or no verse in column 0 at this row, all flags are false.
        BookMeta book = this.getBook(0);
        if (book != null) {
            VerseMeta   verse = this.findVerse(row, book);
            if (verse != null) {
                int         globalId  = verse.globalId();
                // check for bookmark
                if (this.isVerseBookmarked(verse)) {
                    bookmark= true;
                }
                // Reference arrays are read only after a verse is found, which implies setData has
                // run and stored them.
                if (this.crossRefCounts.get(globalId) > 0) {
                    crossRef = true;
                }
                if (this.placeRefCounts.get(globalId) > 0) {
                    placeRef = true;
                }
                if (this.personRefCounts.get(globalId) > 0) {
                    personRef = true;
                }
                return new CellFlags(bookmark, crossRef, placeRef, personRef);
            }
        }
        // All-false flags add no icon height in getHeight.
        return new CellFlags();
    }

    /**
     * Returns the book for a column, or null when the column is past the end of books.
     */
    public BookMeta getBook(int column) {
        // Only the upper bound is checked.
        if (column < this.books.size()) {
            return this.books.get(column);
        }
        return null;
    }

    /*
     ***********************************************************************************************
     * INNER CALLBACKS
     ***********************************************************************************************
     */

    private static class CellClickListener implements View.OnClickListener {
        /**
         * Holds the listener weakly. After it has been collected, clicks are ignored.
         */
        private WeakReference<VerseTableAdapter.CellActionListener> listenerRef;
        private int column;
        private int row;

        CellClickListener(VerseTableAdapter.CellActionListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onClick(View v) {
            CellActionListener listener = this.listenerRef.get();
            if (listener != null) {
                // The clicked view's id picks the callback. Icon ids report only the row, the
                // corner id reports (-1, -1), and any other view reports the stored row and
                // column.
                switch (v.getId()) {
                    case R.id.cross_ref:
                        listener.onCrossRefClick(row);
                        break;
                    case R.id.person_ref:
                        listener.onPersonRefClick(row, v);
                        break;
                    case R.id.place_ref:
                        listener.onPlaceRefClick(row);
                        break;
                    // The corner's listener never sets row or column, so this id maps to fixed
                    // values.
                    case R.id.action_settings:
                        listener.onCellClick(-1, -1);
                        break;
                    default:
                        listener.onCellClick(row, column);
                        break;
                }
            }
        }
    }

    /**
     * Events raised by the table's cells and icons and by the person tooltip.
     */
    public interface CellActionListener {
        void onCellClick(int row, int column);
        void onCellSelect(int row, int column);
        boolean onCellLongClick(int row, int column);
        void onRowItemClick(int row, long id);
        void onCrossRefClick(int row);
        void onPlaceRefClick(int row);
        void onPersonRefClick(int row, View view);
    }

    /**
     * Returns false when the listener has been collected, so the long press is not consumed.
     */
    private static class CellLongClickListener implements View.OnLongClickListener {
        private WeakReference<CellActionListener> listenerRef;
        private int column;
        private int row;

        CellLongClickListener(CellActionListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public boolean onLongClick(View v) {
            CellActionListener listener = this.listenerRef.get();
            // The listener's return value decides whether the long press counts as handled.
            return listener != null && listener.onCellLongClick(row, column);
        }
    }

    /**
     * Header cells show a book code and report clicks with row -1 and the bound column.
     */
    private static class HeaderCellHolder {
        private final TextView               textView;
        private final CellClickListener      clickListener;
        private final CellLongClickListener  longClickListener;

        HeaderCellHolder(View view, CellActionListener listener) {
            // Row -1 is fixed for both listeners, and bind updates only the column.
            this.clickListener = new CellClickListener(listener);
            this.clickListener.row = -1;
            this.longClickListener = new CellLongClickListener(listener);
            this.longClickListener.row = -1;
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            this.textView = (TextView) view.findViewById(android.R.id.text1);
        }

        /**
         * No spans are applied, since buildCellText returns plain text for row -1.
         */
        void bind(VerseTableAdapter adapter, int row, int column) {
            SpannableStringBuilder ssb = adapter.buildCellText(row, column, null, null, false);
            this.textView.setText(ssb);
            this.clickListener.column = column;
            this.longClickListener.column = column;
        }
    }

    /**
     * Row-number cells show the row number in word mode and four icons whose visibility follows
     * getCellFlags.
     */
    private static class IconCellHolder {
        private final CellClickListener clickListener;
        private final TextView    textView;
        private final ImageView   bookmarkIcon;
        private final ImageView   crossRefIcon;
        private final ImageView   placeRefIcon;
        private final ImageView   personRefIcon;
        /**
         * Fixed when the holder is created from wordMode at that time.
         */
        private final boolean     hasText;

        /**
         * Cross-reference, place and person icons share one listener that tells them apart by view
         * id. The bookmark icon gets no listener here.
         */
        IconCellHolder(View view, CellActionListener lt, boolean hasText) {
            this.clickListener = new CellClickListener(lt);
            this.clickListener.column = -1;
            this.hasText = hasText;
            this.textView = (TextView) view.findViewById(android.R.id.text1);
            this.textView.setGravity(Gravity.CENTER_HORIZONTAL);
            // GONE, not INVISIBLE, so the hidden text takes no space.
            this.textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
            this.bookmarkIcon = (ImageView) view.findViewById(R.id.bookmark);
            this.crossRefIcon = (ImageView) view.findViewById(R.id.cross_ref);
            this.crossRefIcon.setOnClickListener(clickListener);
            this.placeRefIcon = (ImageView) view.findViewById(R.id.place_ref);
            this.placeRefIcon.setOnClickListener(clickListener);
            this.personRefIcon = (ImageView) view.findViewById(R.id.person_ref);
            this.personRefIcon.setOnClickListener(clickListener);
        }

        /**
         * Font is applied after the text is set, so the row number uses column -1, which applyFont
         * treats as default settings.
         */
        void bind(VerseTableAdapter adapter, int row, int col) {
            if (this.hasText) {
                SpannableStringBuilder ssb = adapter.buildCellText(row, col, null, null, false);
                this.textView.setText(ssb);
                adapter.applyFont(col, this.textView);
            }
            // Also fixes the row the shared icon listener reports.
            CellFlags flags = adapter.getCellFlags(row);

            // The same flags decide the 24dp icon steps in getHeight(), so height and visible icons stay
            // in step.
            this.bookmarkIcon.setVisibility(flags.hasBookmark  ? View.VISIBLE : View.GONE);
            this.bookmarkIcon.setTag(R.id.tag_row, row);
            this.crossRefIcon.setVisibility(flags.hasCrossRef  ? View.VISIBLE : View.GONE);
            this.crossRefIcon.setTag(R.id.tag_row, row);
            this.placeRefIcon.setVisibility(flags.hasPlaceRef  ? View.VISIBLE : View.GONE);
            this.placeRefIcon.setTag(R.id.tag_row, row);
            this.personRefIcon.setVisibility(flags.hasPersonRef ? View.VISIBLE : View.GONE);
            this.personRefIcon.setTag(R.id.tag_row, row);
            this.clickListener.row = row;
        }
    }

    /**
     * Holds a text cell, its own underline span and its touch listener, all reused across binds.
     */
    private static class TextCellHolder {
        private TextView    textView;
        private View        view;
        private h.c.d.DashedUnderlineSpan     dashedStyle;
        private CellTouchListener touchListener;

        TextCellHolder(View view, CellActionListener listener, float strokeWidth,
                       float dotLength, float dashLength, float dashOffset) {
            // A touch listener is used instead of click listeners, so taps and long presses go
            // through TapGestureListener.
            this.touchListener = new CellTouchListener(listener);
            view.setOnTouchListener(this.touchListener);
            this.textView = (TextView) view;
            this.textView.setGravity(Gravity.START);
            // This span is bound to this cell's text view and recolored by buildCellText on each
            // bind.
            this.dashedStyle = new h.c.d.DashedUnderlineSpan(strokeWidth, dotLength, dashLength, dashOffset);
            this.dashedStyle.setTextView(this.textView);
            this.view = view;
        }

        /**
         * Sets the stripe background, the column font and the styled text, then updates the row
         * and column the touch listener reports.
         */
        void bind(VerseTableAdapter adapter, int row, int col) {
            // color segments between rows
            int color = Color.TRANSPARENT;
            // Even rows (0, 2, 4, ...) get the stripe. Odd rows and all rows with stripes off stay
            // transparent.
            boolean striped = (adapter.zebraStripes && row % 2 == 0);
            if (ThemeUtils.isDarkTheme()) {
                if (striped) {
                    color = ContextCompat.getColor(App.getInstance(), R.color.gray_800);
                }
            }
            else if (striped) {
                color = ContextCompat.getColor(App.getInstance(), R.color.gray_400);
            }
            // The background is set every time because recycled views may carry the previous row's
            // stripe.
            this.view.setBackgroundColor(color);
            // change settings for current column
            adapter.applyFont(col, this.textView);
            // build text view
            SpannableStringBuilder ssb = adapter.buildCellText(row, col, this.textView, this.dashedStyle, true);
            this.textView.setText(ssb);
            // attach tags
            this.touchListener.row    = row;
            this.touchListener.column = col;
        }
    }

    /**
     * A tap reports onCellSelect and a long press reports onCellClick, both with the bound row and
     * column.
     */
    private static class CellTouchListener extends TapGestureListener {
        private int row;
        private int column;
        private WeakReference<CellActionListener> listenerRef;

        CellTouchListener(CellActionListener lt) {
            listenerRef = new WeakReference<>(lt);
        }

        /**
         * Dropped when the listener has been collected.
         */
        @Override
        public void onTap(View v) {
            CellActionListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.onCellSelect(row, column);
            }
        }

        /**
         * A long press is forwarded as onCellClick, not onCellLongClick.
         */
        @Override
        public void onLongPress(View v) {
            CellActionListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.onCellClick(row, column);
            }
        }
    }

    /**
     * A selected verse and whether it is painted as highlighted. Parcelable so a selection can be
     * saved and restored.
     */
    public static class SelectedVerse implements Parcelable {
        final VerseMeta verseMeta;
        boolean highlighted;

        SelectedVerse(VerseMeta verseMeta, boolean highlighted) {
            this.verseMeta = verseMeta;
            this.highlighted = highlighted;
        }

        /**
         * Reads fields in the order writeToParcel writes them: the flag int first, then the verse
         * meta.
         */
        SelectedVerse(Parcel in) {
            highlighted    = in.readInt() == 1;
            verseMeta      = in.readParcelable(VerseMeta.class.getClassLoader());
        }

        /**
         * Required by Parcelable to rebuild entries and arrays from a Parcel.
         */
        public static final Creator<SelectedVerse> CREATOR = new Creator<SelectedVerse>() {
            @Override
            public SelectedVerse createFromParcel(Parcel in) {
                return new SelectedVerse(in);
            }

            @Override
            public SelectedVerse[] newArray(int size) {
                return new SelectedVerse[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here must match the Parcel constructor, or restored fields would be read from
         * the wrong positions.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(highlighted ? 1 : 0);
            dest.writeParcelable(verseMeta, flags);
        }
    }

    /**
     * Which icons a row shows. getHeight and IconCellHolder both use it, so icon heights and
     * visibility agree.
     */
    private static class CellFlags {
        final boolean hasBookmark;
        final boolean hasCrossRef;
        final boolean hasPlaceRef;
        final boolean hasPersonRef;

        /**
         * All-false flags, used when column 0 has no verse at the row.
         */
        CellFlags() {
            this.hasBookmark  = false;
            this.hasCrossRef  = false;
            this.hasPlaceRef  = false;
            this.hasPersonRef = false;
        }

        CellFlags(boolean bookmark, boolean crossRef, boolean placeRef, boolean personRef) {
            this.hasBookmark  = bookmark;
            this.hasCrossRef  = crossRef;
            this.hasPlaceRef  = placeRef;
            this.hasPersonRef = personRef;
        }

    }
}
