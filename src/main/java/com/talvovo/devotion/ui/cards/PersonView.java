/*
 * Shows one Passage as a person profile in up to four cards: the person's own details, spouses
 * from previous, children from related, and siblings from next. setData rebinds all four only when
 * a different Passage instance is passed. Each bind first clears the rows added by an earlier
 * bind, then adds PersonInfoView rows built in code. Every relative row uses the relative's id as
 * its view id. A tap on a relative row becomes onChildSelected, and a tap on the first-verse row
 * becomes onVerseSelected.
 */
package com.talvovo.devotion.ui.cards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.VerseMeta;
import com.talvovo.devotion.data.genealogy.Passage;
import com.talvovo.devotion.util.ThemeUtils;

import java.util.Locale;

public class PersonView extends LinearLayout {

    /**
     * Last Passage bound by setData. setData compares against it to skip rebinding the same
     * instance.
     */
    private Passage person;
    private PersonListener listener;

    /**
     * Shared by every relative row made in createInfoView, whether parent, spouse, child or
     * sibling. Ids of 0 (no person) and 1 are ignored, matching the rows that createInfoView
     * leaves disabled.
     */
    PersonInfoView.Callback infoClickListener = new PersonInfoView.Callback() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id > 1 && listener != null)
                listener.onChildSelected(id);
        }
    };

    public PersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void bindChildren(Passage person) {
        // The card is hidden when related is empty, and while it is hidden its old rows are not
        // removed.
        boolean hasChildren = person.related.size() > 0;

        CardView card = findViewById(R.id.children_card);
        card.setVisibility(hasChildren ? VISIBLE : GONE);

        if (hasChildren) {
            final int color = ThemeUtils.getThemeColor(getContext(), R.attr.colorDivider);
            final ViewGroup.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);

            LinearLayout layout = card.findViewById(R.id.children_layout);

            removeExtraViews(layout);
            // A divider goes before every child except the first, so three children give two
            // dividers.
            boolean addDivider = false;
            for (Passage child : person.related) {
                if (addDivider) {
                    View divider = new View(getContext());
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(color);
                    layout.addView(divider);
                }

                int label = child.isMale() ? R.string.person_son : R.string.person_daughter;
                PersonInfoView infoView = createInfoView(label, child);
                layout.addView(infoView);
                // Both the label and which of the child's parents is shown depend on whether this
                // person isFemale.
                int otherLabel = person.isFemale() ? R.string.person_father : R.string.person_mother;
                // A null parent is allowed here, and createInfoView shows it as a disabled "~"
                // row.
                Passage otherPerson = person.isFemale() ? child.father : child.mother;
                PersonInfoView otherView = createInfoView(otherLabel, otherPerson);
                layout.addView(otherView);

                addDivider = true;
            }
        }
    }

    /**
     * Always shows the person card. Needs at least one entry in segments, since the first entry's
     * span is read as the verse id.
     */
    private void bindPerson(Passage person) {
        CardView card = findViewById(R.id.person_card);
        card.setVisibility(VISIBLE);

        LinearLayout layout = card.findViewById(R.id.person_layout);
        removeExtraViews(layout);

        TextView tvTitle = layout.findViewById(R.id.person_title_view);
        tvTitle.setText(person.segmentLabels());

        if (person.father != null) {
            PersonInfoView infoView = createInfoView(R.string.person_father, person.father);
            layout.addView(infoView);
        }

        if (person.mother != null) {
            PersonInfoView infoView = createInfoView(R.string.person_mother, person.mother);
            layout.addView(infoView);
        }

        // A span of zero or less adds no first-verse row.
        int verseId = person.segments.get(0).span;
        if (verseId > 0) {
            VerseMeta meta = VerseMeta.from(verseId);
            // The label is the book title, chapter and verse. For example, a book title of Genesis
            // with chapter 1 and verse 1 gives "Genesis 1:1", with the numbers formatted in the
            // default locale.
            String label = String.format(Locale.getDefault(), "%s %d:%d", meta.getBookTitle(), meta.getChapter(), meta.getVerse());
            PersonInfoView infoView = new PersonInfoView(getContext());
            // The row's view id is the verse id, and getVerseClicked's callback reads it back on a
            // tap.
            infoView.setId(verseId);
            infoView.setTitle(R.string.person_first);
            infoView.setContent(label);
            infoView.setCallback(getVerseClicked());
            infoView.setEnabled(true);
            layout.addView(infoView);
        }

        if (!TextUtils.isEmpty(person.title)) {
            PersonInfoView infoView = new PersonInfoView(getContext());
            infoView.setTitle(R.string.person_desc);
            infoView.setContent(person.title);
            // The description row is disabled and has no callback set, so taps on it do nothing.
            infoView.setEnabled(false);
            layout.addView(infoView);
        }
    }

    private void bindSiblings(Passage person) {
        boolean hasSiblings = person.next.size() > 0;

        CardView card = findViewById(R.id.siblings_card);
        card.setVisibility(hasSiblings ? VISIBLE : GONE);

        if (hasSiblings) {
            final int color = ThemeUtils.getThemeColor(getContext(), R.attr.colorDivider);
            final ViewGroup.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);

            LinearLayout layout = card.findViewById(R.id.siblings_layout);

            removeExtraViews(layout);
            boolean addDivider = false;
            for (Passage sibling : person.next) {
                if (addDivider) {
                    View divider = new View(getContext());
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(color);
                    layout.addView(divider);
                }

                int label = sibling.isMale() ? R.string.person_brother : R.string.person_sister;
                PersonInfoView infoView = createInfoView(label, sibling);
                layout.addView(infoView);
                PersonInfoView fatherInfo = createInfoView(R.string.person_father, sibling.father);
                layout.addView(fatherInfo);
                PersonInfoView motherInfo = createInfoView(R.string.person_mother, sibling.mother);
                layout.addView(motherInfo);

                addDivider = true;
            }
        }
    }

    private void bindSpouses(Passage person) {
        boolean hasSpouse = person.previous.size() > 0;

        CardView card = findViewById(R.id.spouses_card);
        card.setVisibility(hasSpouse ? VISIBLE : GONE);

        if (hasSpouse) {
            LinearLayout layout = card.findViewById(R.id.spouses_layout);

            removeExtraViews(layout);
            for (Passage spouse : person.previous) {
                // The label depends on this person's sex, not the spouse's: male gives wife, and
                // anything else gives husband.
                int label = person.isMale() ? R.string.person_wife : R.string.person_husband;
                PersonInfoView infoView = createInfoView(label, spouse);
                layout.addView(infoView);
            }
        }
    }

    /**
     * With a null person the row has id 0 and content "~", and it is disabled. Otherwise the id is
     * the person's id cast to int, which keeps only its low 32 bits, and the row is enabled only
     * for ids above 1.
     */
    private PersonInfoView createInfoView(int titleRes, Passage otherPerson) {
        int id = 0;
        boolean enabled = false;
        String label = "~";

        if (otherPerson != null) {
            id = (int) otherPerson.id;
            label = otherPerson.segmentLabels();
            enabled = id > 1;
        }

        PersonInfoView infoView = new PersonInfoView(getContext());
        infoView.setId(id);
        infoView.setTitle(titleRes);
        infoView.setContent(label);
        infoView.setCallback(infoClickListener);
        infoView.setEnabled(enabled);
        return infoView;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.person_view, this, true);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Keeps the layout's first two children and removes the rest, working back from the end. With
     * five children, count is 4 and indices 4, 3 and 2 are removed; with two or fewer children
     * nothing is removed.
     */
    private void removeExtraViews(LinearLayout layout) {
        int count = layout.getChildCount() - 1;
        for (int ix = count; ix >= 2; ix--) {
            layout.removeViewAt(ix);
        }
    }

    public Passage getPerson() {
        return person;
    }

    /**
     * Returns a new callback on each call. The callback passes the row's view id as a verse id
     * when that id is positive.
     */
    public PersonInfoView.Callback getVerseClicked() {
        return new PersonInfoView.Callback() {
            @Override
            public void onClick(View view) {
                int id = view.getId();

                if (id > 0 && listener != null)
                    listener.onVerseSelected(id);
            }
        };
    }

    public void setCallback(PersonListener action) {
        listener = action;
    }

    public void setData(Passage person) {
        // Compares by reference, so passing the same instance again keeps the current views even
        // if its fields have changed. Passing null while a person is shown fails in bindPerson.
        if (this.person != person) {
            bindPerson(person);
            bindSpouses(person);
            bindChildren(person);
            bindSiblings(person);

            this.person = person;
        }
    }

    public interface PersonListener {

        /**
         * Called for taps on any enabled relative row, not only on children, with the view id
         * widened to long.
         */
        void onChildSelected(long passageId);

        void onVerseSelected(int verseId);
    }
}
