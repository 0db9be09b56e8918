// Stand-in for the column types of the unnamed SQLite query builder (h.c.c.*); toString is the SQL type name.
package h.c.c.a;

public enum ColumnType {
    INTEGER,
    TEXT
}
