// Stand-in for the SELECT chain of the unnamed SQLite query builder (h.c.c.*). Each step appends its clause
// to the same text; a() returns it. The step names are the one-letter ones the DAOs call:
// Select.b(table)=FROM; From.b(table)=JOIN, From.c(cond)=WHERE; Join.b(cond)=ON; Where.b(cond)=AND,
// Where.c(col)=GROUP BY, Where.d(n)=LIMIT, Where.f(col)=ORDER BY; GroupBy.b(col)=ORDER BY; OrderBy.b()=DESC,
// OrderBy.c(n)=LIMIT.
package h.c.c.b;

import java.util.Locale;

public final class Select {
    private final StringBuilder sql = new StringBuilder("SELECT ");

    public Select(String type, String[] columns) {
        if (type != null) sql.append(type).append(' ');
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sql.append(", ");
            sql.append(columns[i]);
        }
    }

    /** FROM table. */
    public From b(String table) {
        sql.append(" FROM ").append(table);
        return new From(sql);
    }

    public static class Step {
        final StringBuilder sql;

        Step(StringBuilder sql) {
            this.sql = sql;
        }

        /** The SQL text built so far. */
        public String a() {
            return sql.toString();
        }
    }

    public static class From extends Step {
        From(StringBuilder sql) {
            super(sql);
        }

        /** JOIN table. */
        public Join b(String table) {
            sql.append(" JOIN ").append(table);
            return new Join(sql);
        }

        /** WHERE condition. */
        public Where c(String condition) {
            sql.append(" WHERE ").append(condition);
            return new Where(sql);
        }
    }

    public static final class Join {
        private final StringBuilder sql;

        Join(StringBuilder sql) {
            this.sql = sql;
        }

        /** ON condition. */
        public From b(String condition) {
            sql.append(" ON ").append(condition);
            return new From(sql);
        }
    }

    public static final class Where extends Step {
        Where(StringBuilder sql) {
            super(sql);
        }

        /** AND condition. */
        public Where b(String condition) {
            sql.append(" AND ").append(condition);
            return this;
        }

        /** GROUP BY column. */
        public GroupBy c(String column) {
            sql.append(" GROUP BY ").append(column);
            return new GroupBy(sql);
        }

        /** LIMIT n. */
        public Step d(int limit) {
            sql.append(String.format(Locale.ENGLISH, " LIMIT %d", limit));
            return new Step(sql);
        }

        /** ORDER BY column. */
        public OrderBy f(String column) {
            sql.append(" ORDER BY ").append(column);
            return new OrderBy(sql);
        }
    }

    public static final class GroupBy extends Step {
        GroupBy(StringBuilder sql) {
            super(sql);
        }

        /** ORDER BY column. */
        public OrderBy b(String column) {
            sql.append(" ORDER BY ").append(column);
            return new OrderBy(sql);
        }
    }

    public static final class OrderBy extends Step {
        OrderBy(StringBuilder sql) {
            super(sql);
        }

        /** Descending order for the last ORDER BY column. */
        public Step b() {
            sql.append(" DESC");
            return new Step(sql);
        }

        /** LIMIT n. */
        public Step c(int limit) {
            sql.append(String.format(Locale.ENGLISH, " LIMIT %d", limit));
            return new Step(sql);
        }
    }
}
