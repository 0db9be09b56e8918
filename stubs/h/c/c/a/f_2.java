// Stand-in for the select type of the unnamed SQLite query builder (h.c.c.*): SELECT DISTINCT with its columns.
package h.c.c.a;

public final class f_2 {
    final String keyword;
    final String[] columns;

    private f_2(String keyword, String[] columns) {
        this.keyword = keyword;
        this.columns = columns;
    }

    /** DISTINCT rows of the given columns. */
    public static f_2 b(String... columns) {
        return new f_2("DISTINCT", columns);
    }
}
