// Stand-in for the column definition of the unnamed SQLite query builder (h.c.c.*): name, type and an optional constraint.
package h.c.c.a;

public final class Column {
    private final String name;
    private final ColumnType type;
    private final ColumnConstraint constraint;

    public Column(String name, ColumnType type) {
        this(name, type, null);
    }

    public Column(String name, ColumnType type, ColumnConstraint constraint) {
        this.name = name;
        this.type = type;
        this.constraint = constraint;
    }

    /** "name TYPE[ CONSTRAINT]" as it appears in CREATE TABLE. */
    @Override
    public String toString() {
        return constraint == null ? name + " " + type : name + " " + type + " " + constraint;
    }
}
