/*
 * Turns an HTML string into styled text using the flag-taking call on newer platforms and the
 * older one-argument call before it.
 */
package com.talvovo.devotion.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtils {

  public static Spanned fromHtml(String source) {
    Spanned spanned;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // FROM_HTML_MODE_LEGACY keeps the same block spacing as the older call, so output matches
      // across versions.
      spanned = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    } else {
      spanned = Html.fromHtml(source);
    }
    return spanned;
  }
}
