/*
 * Maps three-letter book codes to numeric book ids and to icon drawables. All tables are static,
 * so every instance shares them; they fill lazily on first use. Ids run 1-39 for the first group,
 * 40-66 for the second and 67-81 for the third, with 0 meaning unknown. putBook writes each entry
 * into its group's table, the code-to-id map and the combined table at once, so the group getters
 * and the lookups stay consistent whichever is called first.
 */
package com.talvovo.devotion.util;

import android.util.SparseArray;

import com.talvovo.devotion.R;

import java.util.HashMap;
import java.util.Map;

public final class BookCodes {

  /**
   * Code to id for all groups; getBookId reads it, and a code absent here gets id 0.
   */
  private static final Map<String, Integer> idByCode = new HashMap<>(66);
  private static final SparseArray<String> otCodesById = new SparseArray<>(39);
  private static final SparseArray<String> deuterocanonCodesById = new SparseArray<>(15);
  private static final SparseArray<String> ntCodesById = new SparseArray<>(27);
  /**
   * Every id across the three groups; SparseArray keeps keys sorted, so iteration runs from id 1
   * up to 81.
   */
  private static final SparseArray<String> codesById = new SparseArray<>(66);
  /**
   * Filled separately from the id tables, so a code can have an icon without an id lookup ever
   * running.
   */
  private static final Map<String, Integer> iconByCode = new HashMap<>(66);

  /**
   * Fills the icon table once on first call; an emptiness check is the only guard.
   */
  private Map<String, Integer> bookIcons() {
    if (iconByCode.size() <= 0) {
      iconByCode.put("GEN", R.drawable.genesis);
      iconByCode.put("EXO", R.drawable.exodus);
      iconByCode.put("LEV", R.drawable.leviticus);
      iconByCode.put("NUM", R.drawable.numbers);
      iconByCode.put("DEU", R.drawable.deuteronomy);
      iconByCode.put("JOS", R.drawable.joshua);
      iconByCode.put("JDG", R.drawable.judges);
      iconByCode.put("RUT", R.drawable.ruth);
      iconByCode.put("1SA", R.drawable.samuel);
      iconByCode.put("2SA", R.drawable.samuel);
      iconByCode.put("1KI", R.drawable.kings);
      iconByCode.put("2KI", R.drawable.kings);
      iconByCode.put("1CH", R.drawable.chronicles);
      iconByCode.put("2CH", R.drawable.chronicles);
      iconByCode.put("EZR", R.drawable.ezra);
      iconByCode.put("NEH", R.drawable.nehemiah);
      iconByCode.put("EST", R.drawable.esther);
      iconByCode.put("JOB", R.drawable.job);
      iconByCode.put("PSA", R.drawable.psalms);
      iconByCode.put("PRO", R.drawable.proverbs);
      iconByCode.put("ECC", R.drawable.ecclesiastes);
      iconByCode.put("SNG", R.drawable.song_of_solomon);
      iconByCode.put("ISA", R.drawable.isaiah);
      iconByCode.put("JER", R.drawable.jeremiah);
      iconByCode.put("LAM", R.drawable.lamentations);
      iconByCode.put("EZK", R.drawable.ezekiel);
      iconByCode.put("DAN", R.drawable.daniel);
      iconByCode.put("HOS", R.drawable.hosea);
      iconByCode.put("JOL", R.drawable.joel);
      iconByCode.put("AMO", R.drawable.amos);
      iconByCode.put("OBA", R.drawable.obadiah);
      iconByCode.put("JON", R.drawable.jonah);
      iconByCode.put("MIC", R.drawable.micah);
      iconByCode.put("NAM", R.drawable.nahum);
      iconByCode.put("HAB", R.drawable.habakkuk);
      iconByCode.put("ZEP", R.drawable.zephaniah);
      iconByCode.put("HAG", R.drawable.haggai);
      iconByCode.put("ZEC", R.drawable.zechariah);
      iconByCode.put("MAL", R.drawable.malachi);

      // Codes in the 67-81 group reuse shared images rather than having their own drawables.
      iconByCode.put("TOB", R.drawable.minor_prophets);
      iconByCode.put("JDT", R.drawable.minor_prophets);
      iconByCode.put("ESG", R.drawable.esther);
      iconByCode.put("WIS", R.drawable.proverbs);
      iconByCode.put("SIR", R.drawable.minor_prophets);
      iconByCode.put("BAR", R.drawable.minor_prophets);
      iconByCode.put("1MA", R.drawable.history);
      iconByCode.put("2MA", R.drawable.history);
      iconByCode.put("1ES", R.drawable.minor_prophets);
      iconByCode.put("MAN", R.drawable.history);
      iconByCode.put("PS2", R.drawable.psalms);
      iconByCode.put("3MA", R.drawable.history);
      iconByCode.put("2ES", R.drawable.minor_prophets);
      iconByCode.put("4MA", R.drawable.history);
      iconByCode.put("DAG", R.drawable.daniel);

      iconByCode.put("MAT", R.drawable.matthew);
      iconByCode.put("MRK", R.drawable.mark);
      iconByCode.put("LUK", R.drawable.luke);
      iconByCode.put("JHN", R.drawable.john);
      iconByCode.put("ACT", R.drawable.acts);
      iconByCode.put("ROM", R.drawable.romans);
      iconByCode.put("1CO", R.drawable.corinthians1);
      iconByCode.put("2CO", R.drawable.corinthians2);
      iconByCode.put("GAL", R.drawable.galatians);
      iconByCode.put("EPH", R.drawable.ephesians);
      iconByCode.put("PHP", R.drawable.philippians);
      iconByCode.put("COL", R.drawable.colossians);
      iconByCode.put("1TH", R.drawable.thessalonians1);
      iconByCode.put("2TH", R.drawable.thessalonians2);
      iconByCode.put("1TI", R.drawable.timothy1);
      iconByCode.put("2TI", R.drawable.timothy2);
      iconByCode.put("TIT", R.drawable.titus);
      iconByCode.put("PHM", R.drawable.philemon);
      iconByCode.put("HEB", R.drawable.hebrews);
      iconByCode.put("JAS", R.drawable.james);
      iconByCode.put("1PE", R.drawable.peter1);
      iconByCode.put("2PE", R.drawable.peter2);
      iconByCode.put("1JN", R.drawable.john1);
      iconByCode.put("2JN", R.drawable.john2);
      iconByCode.put("3JN", R.drawable.john3);
      iconByCode.put("JUD", R.drawable.jude);
      iconByCode.put("REV", R.drawable.revelation);
    }
    return iconByCode;
  }

  // Building the bookIdMap at index 1 and upwards as 0 is reserved
  private Map<String, Integer> bookIdMap() {
    // Runs the group getters whenever any group is empty; each getter checks its own table, so
    // groups already filled are not written again.
    if (otCodesById.size() <= 0 || deuterocanonCodesById.size() <= 0 || ntCodesById.size() <= 0) {
      getOldTestamentCodes();
      getDeuterocanonicalCodes();
      getNewTestamentCodes();
    }
    return idByCode;
  }

  /**
   * One call writes the same code and id into three places; a repeated code would overwrite its
   * earlier id in idByCode.
   */
  private void putBook(SparseArray<String> codes, String code, int bookNum) {
    codes.put(bookNum, code);
    idByCode.put(code, bookNum);
    codesById.put(bookNum, code);
  }

  public SparseArray<String> getDeuterocanonicalCodes() {
    if (deuterocanonCodesById.size() <= 0) {
      putBook(deuterocanonCodesById, "TOB", 67);
      putBook(deuterocanonCodesById, "JDT", 68);
      putBook(deuterocanonCodesById, "ESG", 69);
      putBook(deuterocanonCodesById, "WIS", 70);
      putBook(deuterocanonCodesById, "SIR", 71);
      putBook(deuterocanonCodesById, "BAR", 72);
      putBook(deuterocanonCodesById, "1MA", 73);
      putBook(deuterocanonCodesById, "2MA", 74);
      putBook(deuterocanonCodesById, "1ES", 75);
      putBook(deuterocanonCodesById, "MAN", 76);
      putBook(deuterocanonCodesById, "PS2", 77);
      putBook(deuterocanonCodesById, "3MA", 78);
      putBook(deuterocanonCodesById, "2ES", 79);
      putBook(deuterocanonCodesById, "4MA", 80);
      putBook(deuterocanonCodesById, "DAG", 81);
    }
    return deuterocanonCodesById;
  }

  /**
   * Lookup is case-sensitive, so "MAT" gives 40 while "mat" or an unknown code gives 0.
   */
  public int getBookId(String bookCode) {
    Integer bookNum = bookIdMap().get(bookCode);
    return (bookNum == null ? 0 : bookNum);
  }

  /**
   * Calling bookIdMap first ensures all three groups are in the combined table even if no getter
   * was called before.
   */
  public SparseArray<String> getAllCodes() {
    // make sure maps are built
    bookIdMap();
    return codesById;
  }

  /**
   * Unknown codes, including null, fall back to a generic drawable instead of 0, e.g. "XYZ" gets
   * gospels_notext while "1SA" and "2SA" share one image.
   */
  public int getBookIcon(String code) {
    Integer icon = bookIcons().get(code);
    return (icon == null ? R.drawable.gospels_notext : icon);
  }

  // 40-66
  public SparseArray<String> getNewTestamentCodes() {
    if (ntCodesById.size() <= 0) {
      putBook(ntCodesById, "MAT", 40);
      putBook(ntCodesById, "MRK", 41);
      putBook(ntCodesById, "LUK", 42);
      putBook(ntCodesById, "JHN", 43);
      putBook(ntCodesById, "ACT", 44);
      putBook(ntCodesById, "ROM", 45);
      putBook(ntCodesById, "1CO", 46);
      putBook(ntCodesById, "2CO", 47);
      putBook(ntCodesById, "GAL", 48);
      putBook(ntCodesById, "EPH", 49);
      putBook(ntCodesById, "PHP", 50);
      putBook(ntCodesById, "COL", 51);
      putBook(ntCodesById, "1TH", 52);
      putBook(ntCodesById, "2TH", 53);
      putBook(ntCodesById, "1TI", 54);
      putBook(ntCodesById, "2TI", 55);
      putBook(ntCodesById, "TIT", 56);
      putBook(ntCodesById, "PHM", 57);
      putBook(ntCodesById, "HEB", 58);
      putBook(ntCodesById, "JAS", 59);
      putBook(ntCodesById, "1PE", 60);
      putBook(ntCodesById, "2PE", 61);
      putBook(ntCodesById, "1JN", 62);
      putBook(ntCodesById, "2JN", 63);
      putBook(ntCodesById, "3JN", 64);
      putBook(ntCodesById, "JUD", 65);
      putBook(ntCodesById, "REV", 66);
    }
    return ntCodesById;
  }

  // 1-39
  public SparseArray<String> getOldTestamentCodes() {
    if (otCodesById.size() <= 0) {
      putBook(otCodesById, "GEN", 1);
      putBook(otCodesById, "EXO", 2);
      putBook(otCodesById, "LEV", 3);
      putBook(otCodesById, "NUM", 4);
      putBook(otCodesById, "DEU", 5);
      putBook(otCodesById, "JOS", 6);
      putBook(otCodesById, "JDG", 7);
      putBook(otCodesById, "RUT", 8);
      putBook(otCodesById, "1SA", 9);
      putBook(otCodesById, "2SA", 10);
      putBook(otCodesById, "1KI", 11);
      putBook(otCodesById, "2KI", 12);
      putBook(otCodesById, "1CH", 13);
      putBook(otCodesById, "2CH", 14);
      putBook(otCodesById, "EZR", 15);
      putBook(otCodesById, "NEH", 16);
      putBook(otCodesById, "EST", 17);
      putBook(otCodesById, "JOB", 18);
      putBook(otCodesById, "PSA", 19);
      putBook(otCodesById, "PRO", 20);
      putBook(otCodesById, "ECC", 21);
      putBook(otCodesById, "SNG", 22);
      putBook(otCodesById, "ISA", 23);
      putBook(otCodesById, "JER", 24);
      putBook(otCodesById, "LAM", 25);
      putBook(otCodesById, "EZK", 26);
      putBook(otCodesById, "DAN", 27);
      putBook(otCodesById, "HOS", 28);
      putBook(otCodesById, "JOL", 29);
      putBook(otCodesById, "AMO", 30);
      putBook(otCodesById, "OBA", 31);
      putBook(otCodesById, "JON", 32);
      putBook(otCodesById, "MIC", 33);
      putBook(otCodesById, "NAM", 34);
      putBook(otCodesById, "HAB", 35);
      putBook(otCodesById, "ZEP", 36);
      putBook(otCodesById, "HAG", 37);
      putBook(otCodesById, "ZEC", 38);
      putBook(otCodesById, "MAL", 39);
    }
    return otCodesById;
  }

  /**
   * True only for codes with an id in 1-81, since 0 is reserved for unknown.
   */
  public boolean isBook(String code) {
    return (getBookId(code) > 0);
  }
}
