// Stand-in for the unnamed utility library's date helper that BookmarkAdapter calls as h.c.c.c.DateFormatter.format(long):
// it turns a bookmark's epoch-millisecond date into the text shown when the bookmark has no notes.
package h.c.c.c;

import java.text.DateFormat;
import java.util.Date;

public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(long date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date));
    }
}
