// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils.db.sqlite;

/** SQLite column types; the name is used as the declared type. */
public enum ColumnDbType {
    INTEGER, REAL, TEXT, BLOB
}
