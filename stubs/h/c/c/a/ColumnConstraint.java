// Stand-in for the column constraints of the unnamed SQLite query builder (h.c.c.*).
package h.c.c.a;

public enum ColumnConstraint {
    PRIMARY_KEY_AUTO_INCREMENT("PRIMARY KEY AUTOINCREMENT"),
    NOT_NULL("NOT NULL");

    private final String sql;

    ColumnConstraint(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
