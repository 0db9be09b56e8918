/*
 * Moves between chapters and books in the list held by App. Book positions are list indexes, and
 * chapter numbers start at 1 and end at the book's chapter count. The has-methods combine the
 * chapter step with the book step, treating any negative result as no move.
 */
package com.talvovo.devotion.util;

import android.text.TextUtils;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.Book;

import java.util.List;

/**
 * ChapterNavigator is a utility class for accessing previous and next chapter in a book, as well
 * as checking if previous and next chapters exist.
 * 
 */
public final class ChapterNavigator {
  /**
   * Compares by code only, returning -1 when the code is empty or no book in the list has it.
   */
  public static int indexOfBook(List<Book> bookList, Book findBook) {
    int bookIndex = -1;

    final String code = findBook.code;
    if (!TextUtils.isEmpty(code)) {
      for(int i=0; i < bookList.size(); i++) {
        Book book = bookList.get(i);
        if (code.equals(book.code)) {
          bookIndex = i;
          break;
        }
      }
    }

    return bookIndex;
  }

  public static boolean hasNextChapter(int bookNum, int chapterNum) {
    // Only the upper bound of the book list is checked here; chapterNum one past the last chapter
    // still reports a next book if one follows.
    return nextChapterIndex(bookNum, chapterNum) > 0 || nextBookIndex(bookNum) >= 0;
  }
    
  public static boolean hasPreviousChapter(int bookNum, int chapterNum) {
    // For index 0 at chapter 1 both steps give -1, so the result is false.
    return previousChapterIndex(chapterNum) > 0 || previousBookIndex(bookNum) >= 0;
  }

  public static int previousBookIndex(int bookNum) {
    // No check against the list size; any index of 1 or more yields a valid-looking previous
    // index.
    return bookNum - 1;
  }

  public static int nextBookIndex(int bookNum) {
    final List<Book> books = App.getBooks();
    final int nextBookIndex = bookNum + 1;
    return (books.size() > nextBookIndex ? nextBookIndex : -1);
  }

  public static int previousChapterIndex(int chapterNum) {
    final int prev = chapterNum - 1;
    // Chapter 1 gives 0, which is mapped to -1 since chapters start at 1.
    return (prev > 0 ? prev : -1);
  }
    
  public static int nextChapterIndex(int bookNum, int chapterNum) {
    final Book book = App.getBookAt(bookNum);
    // A book with 50 chapters at chapter 50 gives -1, as does an index App can't resolve.
    if (book != null && book.chapters >= (chapterNum + 1)) {
      return chapterNum + 1;
    }
    return -1;
  }
}
