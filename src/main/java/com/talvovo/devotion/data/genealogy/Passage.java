package com.talvovo.devotion.data.genealogy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A passage is identified by its id alone. equals compares only the id and the exact class, so two
 * instances with different segments or links still compare equal.
 */
public class Passage implements Parcelable
	{
	public static final Parcelable.Creator<Passage> CREATOR = new Parcelable.Creator<Passage>()
		{
		@Override
		public Passage createFromParcel(Parcel source)
			{
			return new Passage(source);
			}

		@Override
		public Passage[] newArray(int size)
			{
			return new Passage[size];
			}
		};

	public final long id;
	public final ArrayList<PassageSegment> segments = new ArrayList<>();

	public int book;
	public int chapter;
	public int verse;
	public int count;
	public String title;

	/**
	 * Stays -1 when the id-only constructor is used, and then isMale and isFemale both
	 * return false.
	 */
	protected int kind = -1;
	public Passage father;
	public Passage mother;

	public final ArrayList<Passage> previous = new ArrayList<>();
	public final ArrayList<Passage> next = new ArrayList<>();
	public final ArrayList<Passage> related = new ArrayList<>();

	// Set while this passage's links are being written, so a link back to it ends the nesting.
	private boolean writingLinks;

	public Passage(long passageId)
		{
		id = passageId;
		}

	public Passage(long passageId, int kind, int book, int chapter, int verse, int count, String title)
		{
		this(passageId);
		this.kind = kind;
		this.book = book;
		this.chapter = chapter;
		this.verse = verse;
		this.count = count;
		this.title = title;
		}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
	 * misreads every later field. Linked passages are nested in full, not by id, except one met
	 * again inside its own links, which comes back without links.
	 */
	private Passage(Parcel in)
		{
		this(in.readLong());
		kind = in.readInt();
		book = in.readInt();
		chapter = in.readInt();
		verse = in.readInt();
		count = in.readInt();
		title = in.readString();
		PassageSegment[] segments = in.createTypedArray(PassageSegment.CREATOR);
		this.segments.addAll(Arrays.asList(segments));
		father = in.readParcelable(Passage.class.getClassLoader());
		mother = in.readParcelable(Passage.class.getClassLoader());
		Passage[] others = in.createTypedArray(Passage.CREATOR);
		previous.addAll(Arrays.asList(others));
		others = in.createTypedArray(Passage.CREATOR);
		next.addAll(Arrays.asList(others));
		others = in.createTypedArray(Passage.CREATOR);
		related.addAll(Arrays.asList(others));
		}

	/**
	 * The new segment takes id as its number, which is what findSegment matches. The number
	 * argument goes into offset and level into span.
	 */
	public void addSegment(long id, String text, int number, int level)
		{
		final PassageSegment segment = new PassageSegment(id, text, number, level);
		segments.add(segment);
		}

	// kinds: 1-2 previous, 3 father, 4 mother, 5-6 next, 7-8 related; any other kind is rejected
	public boolean linkPassage(Passage p, int kind)
		{
		// Kinds 3 and 4 replace a single link. List kinds append and allow duplicates, because
		// ArrayList.add always returns true. Unknown kinds change nothing and return false.
		boolean rslt = false;
		ArrayList<Passage> storage = null;
		switch (kind)
			{
			case 3:
				father = p;
				rslt = true;
				break;
			case 4:
				mother = p;
				rslt = true;
				break;
			case 5:
			case 6:
				storage = next;
				break;
			case 1:
			case 2:
				storage = previous;
				break;
			case 7:
			case 8:
				storage = related;
				break;
			}
		if (null != storage)
			rslt = storage.add(p);
		return rslt;
		}

	/**
	 * Returns the first segment whose number equals pos, or null when none does.
	 */
	public PassageSegment findSegment(int pos)
		{
		for (PassageSegment seg : segments)
			{
			if (seg.number == pos)
				return seg;
			}
		return null;
		}

	/**
	 * The separator is set only after the first label, so labels A, B, C give "A | B | C" and no
	 * segments give an empty string.
	 */
	public String segmentLabels()
		{
		final StringBuilder builder = new StringBuilder();
		String s = "";
		for (PassageSegment seg : segments)
			{
			builder.append(s).append(seg.label);
			s = " | ";
			}
		return builder.toString();
		}

	@Override
	public int describeContents()
		{
		return 0;
		}

	public int getKind()
		{
		return kind;
		}

	@Override
	public boolean equals(Object o)
		{
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(getClass().equals(o.getClass())))
			return false;
		Passage p = (Passage) o;
		return id == p.id;
		}

	@Override
	public int hashCode()
		{
		return Long.hashCode(id);
		}

	public int getBook()
		{
		return book;
		}

	public int getChapter()
		{
		return chapter;
		}

	public int getVerse()
		{
		return verse;
		}

	public int getCount()
		{
		return count;
		}

	public boolean isFemale()
		{
		return kind == 2;
		}

	public boolean isMale()
		{
		return kind == 1;
		}

	/**
	 * The order must match the Parcel constructor field for field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeLong(id);
		dest.writeInt(kind);
		dest.writeInt(book);
		dest.writeInt(chapter);
		dest.writeInt(verse);
		dest.writeInt(count);
		dest.writeString(title);
		ArrayList<PassageSegment> store = segments;
		PassageSegment[] arr = store.toArray(new PassageSegment[store.size()]);
		dest.writeTypedArray(arr, flags);
		// A passage reached again through its own links is written without them, which ends a
		// cycle such as a child whose parent lists it among its next passages.
		final boolean nested = writingLinks;
		writingLinks = true;
		final ArrayList<Passage> none = new ArrayList<>();
		dest.writeParcelable(nested ? null : father, flags);
		dest.writeParcelable(nested ? null : mother, flags);
		ArrayList<Passage> storeP = nested ? none : previous;
		Passage[] passages = storeP.toArray(new Passage[storeP.size()]);
		dest.writeTypedArray(passages, flags);
		storeP = nested ? none : next;
		passages = storeP.toArray(new Passage[storeP.size()]);
		dest.writeTypedArray(passages, flags);
		storeP = nested ? none : related;
		passages = storeP.toArray(new Passage[storeP.size()]);
		dest.writeTypedArray(passages, flags);
		writingLinks = nested;
		}
	}
