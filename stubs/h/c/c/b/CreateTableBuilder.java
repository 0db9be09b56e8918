// Stand-in for the CREATE TABLE builder of the unnamed SQLite query builder (h.c.c.*).
package h.c.c.b;

import java.util.ArrayList;
import java.util.List;

public final class CreateTableBuilder {
    private String table;
    private final List<h.c.c.a.Column> columns = new ArrayList<>();

    /** Table name. */
    public CreateTableBuilder table(String table) {
        this.table = table;
        return this;
    }

    /** Adds a column; columns keep the order they are added in. */
    public CreateTableBuilder column(h.c.c.a.Column column) {
        columns.add(column);
        return this;
    }

    /** "CREATE TABLE name(col TYPE ..., ...)". */
    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append('(');
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(columns.get(i));
        }
        return sql.append(')').toString();
    }
}
