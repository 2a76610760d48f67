// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stores entity objects in an SQLite database, one table per entity class, created on first use.
 * Table: @Table(name), else the class name with '.' -> '_' in lower case. Columns: the @Column
 * fields (plus the id), or, in a class without any @Column, every field that is not static,
 * transient or @Transient. Only fields whose type has a column converter are stored. The id is
 * the @Id field, else the field named "id" or "_id"; an int/long id is AUTOINCREMENT unless
 * marked @NoAutoIncrement. Values always go into SQL as bound parameters.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DbUtils {
    private final SQLiteDatabase database;
    private final Map<Class<?>, Mapping> mappings = new HashMap<>();
    private final Set<String> createdTables = new HashSet<>();
    private boolean allowTransaction;
    private boolean debug;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** Opens (or creates) the database dbName in the app's databases folder. */
    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /** When true, saveOrUpdateAll runs in one transaction. */
    public void configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    /** When true, every SQL statement is logged (without its values). */
    public void configDebug(boolean debug) {
        this.debug = debug;
    }

    /** Every row of the selector's table, as new entity objects. Never null. */
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        try {
            // The table is created if it is missing, so a class never stored gives an empty list;
            // xUtils 2 returns null when the table does not exist.
            Mapping m = prepare(type);
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<T> result = new ArrayList<>();
            // The whole table is read, and the selector is used only for its entity type; xUtils
            // builds the query from the selector's conditions.
            String sql = "SELECT * FROM " + quote(m.table);
            log(sql);
            Cursor cursor = database.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    Object entity = constructor.newInstance();
                    for (int i = 0; i < m.fields.size(); i++) {
                        int index = cursor.getColumnIndex(m.columns.get(i));
                        if (index < 0 || cursor.isNull(index)) continue; // keeps the constructor's value
                        Field field = m.fields.get(i);
                        field.set(entity, converter(field).getFieldValue(cursor, index));
                    }
                    result.add((T) entity);
                }
            } finally {
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Inserts the entity; a generated id is set back on it. */
    public synchronized boolean saveBindingId(Object entity) throws DbException {
        try {
            Mapping m = prepare(entity.getClass());
            return insertBindingId(m, entity);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Replaces the row with the entity's id, or inserts it; an unset generated id is bound. */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        try {
            saveOrUpdate(prepare(entity.getClass()), entity);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        try {
            if (allowTransaction) database.beginTransaction();
            try {
                for (Object entity : entities) {
                    saveOrUpdate(prepare(entity.getClass()), entity);
                }
                if (allowTransaction) database.setTransactionSuccessful();
            } finally {
                if (allowTransaction) database.endTransaction();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Deletes the row with the entity's id. */
    public synchronized void delete(Object entity) throws DbException {
        try {
            Mapping m = prepare(entity.getClass());
            if (m.id == null) throw new DbException("no id field in " + entity.getClass().getName());
            String sql = "DELETE FROM " + quote(m.table) + " WHERE " + quote(m.idColumn) + " = ?";
            log(sql);
            database.execSQL(sql, new Object[]{columnValue(m.id, entity)});
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private void saveOrUpdate(Mapping m, Object entity) throws Exception {
        if (m.autoIncrement && isUnset(m.id.get(entity))) {
            insertBindingId(m, entity);
        } else {
            insert(m, entity, true, true);
        }
    }

    private boolean insertBindingId(Mapping m, Object entity) throws Exception {
        long rowId = insert(m, entity, !m.autoIncrement, false);
        if (rowId == -1) return false;
        if (m.autoIncrement) {
            Class<?> t = m.id.getType();
            m.id.set(entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
        }
        return true;
    }

    /** INSERT (or INSERT OR REPLACE) of the entity's columns; returns the new row id. */
    private long insert(Mapping m, Object entity, boolean withId, boolean replace) throws Exception {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < m.fields.size(); i++) {
            Field field = m.fields.get(i);
            if (field == m.id && !withId) continue;
            if (values.size() > 0) {
                names.append(", ");
                marks.append(", ");
            }
            names.append(quote(m.columns.get(i)));
            marks.append('?');
            values.add(columnValue(field, entity));
        }
        String sql = (replace ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + quote(m.table)
                + (values.isEmpty() ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + marks + ")");
        log(sql);
        SQLiteStatement statement = database.compileStatement(sql);
        try {
            for (int i = 0; i < values.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
            }
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    private static Object columnValue(Field field, Object entity) throws IllegalAccessException {
        Object value = field.get(entity);
        return value == null ? null : converter(field).fieldValue2ColumnValue(value);
    }

    private static ColumnConverter converter(Field field) {
        return ColumnConverterFactory.getColumnConverter(field.getType());
    }

    private static boolean isUnset(Object id) {
        return id == null || ((Number) id).longValue() == 0;
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }

    private void log(String sql) {
        if (debug) LogUtils.d(sql);
    }

    /** The mapping of the class, with its table created if this is its first use. */
    private Mapping prepare(Class<?> type) {
        Mapping m = mappings.get(type);
        if (m == null) {
            m = new Mapping(type);
            mappings.put(type, m);
        }
        if (!createdTables.contains(m.table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(m.table)).append(" (");
            for (int i = 0; i < m.fields.size(); i++) {
                Field field = m.fields.get(i);
                if (i > 0) sql.append(", ");
                sql.append(quote(m.columns.get(i))).append(' ');
                if (field == m.id && m.autoIncrement) {
                    sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                } else {
                    sql.append(converter(field).getColumnDbType().name());
                    if (field == m.id) sql.append(" PRIMARY KEY");
                }
            }
            sql.append(')');
            log(sql.toString());
            database.execSQL(sql.toString());
            createdTables.add(m.table);
        }
        return m;
    }

    /** Table name, stored fields with their column names, and the id of an entity class. */
    private static final class Mapping {
        final String table;
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
        Field id;
        String idColumn;
        boolean autoIncrement;

        Mapping(Class<?> type) {
            Table table = type.getAnnotation(Table.class);
            this.table = table != null ? table.name() : type.getName().replace('.', '_').toLowerCase(Locale.ROOT);

            List<Field> all = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) all.add(f);
            }
            boolean hasColumns = false;
            for (Field f : all) hasColumns |= f.isAnnotationPresent(Column.class);

            for (Field f : all) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Transient.class)) continue;
                Column column = f.getAnnotation(Column.class);
                // With any @Column present, fields without it are dropped here; xUtils 2 stores
                // every field whose type it can convert, whether or not it carries @Column.
                if (hasColumns && column == null && !f.isAnnotationPresent(Id.class)) continue;
                if (ColumnConverterFactory.getColumnConverter(f.getType()) == null) continue;
                f.setAccessible(true);
                fields.add(f);
                columns.add(column != null ? column.column() : f.getName());
            }

            for (int i = 0; i < fields.size() && id == null; i++) {
                if (fields.get(i).isAnnotationPresent(Id.class)) setId(i);
            }
            for (int i = 0; i < fields.size() && id == null; i++) {
                String name = fields.get(i).getName();
                if (name.equals("id") || name.equals("_id")) setId(i);
            }
        }

        private void setId(int index) {
            id = fields.get(index);
            idColumn = columns.get(index);
            Class<?> t = id.getType();
            autoIncrement = (t == int.class || t == Integer.class || t == long.class || t == Long.class)
                    && !id.isAnnotationPresent(NoAutoIncrement.class);
        }
    }
}
