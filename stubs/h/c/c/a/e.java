// Stand-in for the unnamed SQLite query builder library the DAOs call as h.c.c.* (its entry class).
// Builds plain SQL text: select(...).from(t)[.join(t).on(c)]*[.where(c)[.and(c)]*[.groupBy(c)][.orderBy(c)[.desc()]][.limit(n)]].build(),
// and CREATE TABLE statements. The text ends without ';' so callers can append clauses.
package h.c.c.a;

import h.c.c.b.Select;

public final class e {
    private e() {
    }

    /** SELECT with the given result columns. */
    public static Select c(String... columns) {
        return new Select(null, columns);
    }

    /** SELECT with a select type (DISTINCT) and its columns. */
    public static Select b(SelectType type) {
        return new Select(type.keyword, type.columns);
    }

    /** CREATE TABLE builder. */
    public static h.c.c.b.CreateTableBuilder create() {
        return new h.c.c.b.CreateTableBuilder();
    }
}
