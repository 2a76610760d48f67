// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils.db.converter;

import android.database.Cursor;

import com.lidroid.xutils.db.sqlite.ColumnDbType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the converter for a field type: a registered one first, else the built-in one for
 * String, int, long, boolean, float, double (and their boxes), Date (millis) and enums (name).
 */
public class ColumnConverterFactory {
    private static final Map<Class<?>, ColumnConverter<?>> REGISTERED = new ConcurrentHashMap<>();
    /**
     * Unlike xUtils 2, which also has built-in converters for byte, short, char, byte[] and
     * java.sql.Date, this list lacks them, so getColumnConverter gives null for those types.
     */
    private static final List<Class<?>> BASIC = Arrays.asList(String.class,
            int.class, Integer.class, long.class, Long.class, boolean.class, Boolean.class,
            float.class, Float.class, double.class, Double.class, Date.class);

    private ColumnConverterFactory() {
    }

    public static void registerColumnConverter(Class<?> columnType, ColumnConverter<?> columnConverter) {
        REGISTERED.put(columnType, columnConverter);
    }

    /** Used by DbUtils. Returns null for a type that is not stored. */
    public static ColumnConverter<?> getColumnConverter(Class<?> columnType) {
        ColumnConverter<?> converter = REGISTERED.get(columnType);
        if (converter != null) return converter;
        if (BASIC.contains(columnType) || columnType.isEnum()) return new BasicConverter(columnType);
        return null;
    }

    /** Reads every basic type through the column's text form, which SQLite gives for any value. */
    private static final class BasicConverter implements ColumnConverter<Object> {
        private final Class<?> type;

        BasicConverter(Class<?> type) {
            this.type = type;
        }

        @Override
        public Object getFieldValue(Cursor cursor, int index) {
            return getFieldValue(cursor.getString(index));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object getFieldValue(String s) {
            if (s == null) return null;
            if (type == int.class || type == Integer.class) return Integer.valueOf(s);
            if (type == long.class || type == Long.class) return Long.valueOf(s);
            if (type == boolean.class || type == Boolean.class) return "1".equals(s) || "true".equalsIgnoreCase(s);
            if (type == float.class || type == Float.class) return Float.valueOf(s);
            if (type == double.class || type == Double.class) return Double.valueOf(s);
            if (type == Date.class) return new Date(Long.parseLong(s));
            if (type.isEnum()) return Enum.valueOf((Class) type, s);
            return s;
        }

        @Override
        public Object fieldValue2ColumnValue(Object value) {
            if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
            if (value instanceof Date) return ((Date) value).getTime();
            if (value instanceof Enum) return ((Enum<?>) value).name();
            return value;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            if (type == String.class || type.isEnum()) return ColumnDbType.TEXT;
            if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                return ColumnDbType.REAL;
            }
            return ColumnDbType.INTEGER;
        }
    }
}
