// Stand-in for the select type of the unnamed SQLite query builder (h.c.c.*): SELECT DISTINCT with its columns.
package h.c.c.a;

public final class SelectType {
    final String keyword;
    final String[] columns;

    private SelectType(String keyword, String[] columns) {
        this.keyword = keyword;
        this.columns = columns;
    }

    /** DISTINCT rows of the given columns. */
    public static SelectType distinct(String... columns) {
        return new SelectType("DISTINCT", columns);
    }
}
