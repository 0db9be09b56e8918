// Stand-in for the column definition of the unnamed SQLite query builder (h.c.c.*): name, type and an optional constraint.
package h.c.c.a;

public final class b {
    private final String name;
    private final d type;
    private final c constraint;

    public b(String name, d type) {
        this(name, type, null);
    }

    public b(String name, d type, c constraint) {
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
