// Stand-in for LitePal's DataSupport model base: a subclass is kept in the table named after the
// class in lower case (Song -> song), with an "id" key and one lower-case column per plain field.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataSupport {
    private long baseObjId;

    /** Inserts this object as a new row, or rewrites its row once saved. True on success. */
    public synchronized boolean save() {
        SQLiteDatabase db = open(getClass());
        ContentValues values = new ContentValues();
        for (Field f : fields(getClass())) {
            try {
                Object x = f.get(this);
                String col = column(f);
                if (x == null) {
                    values.putNull(col);
                } else if (x instanceof Boolean) {
                    values.put(col, (Boolean) x ? 1 : 0);
                } else if (x instanceof Float || x instanceof Double) {
                    values.put(col, ((Number) x).doubleValue());
                } else if (x instanceof Number) {
                    values.put(col, ((Number) x).longValue());
                } else {
                    values.put(col, x.toString());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (baseObjId > 0) {
            return db.update(table(getClass()), values, "id=?", new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insert(table(getClass()), null, values);
        if (id > 0) {
            baseObjId = id;
        }
        return id > 0;
    }

    /** Deletes every row of the model's table. Returns the number of rows deleted. */
    public static synchronized int deleteAll(Class<?> modelClass) {
        return open(modelClass).delete(table(modelClass), "1", null);
    }

    /** Every row of the model's table as objects, in insertion order. */
    public static synchronized <T> List<T> findAll(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        Cursor c = open(modelClass).query(table(modelClass), null, null, null, null, null, "id");
        try {
            Constructor<T> make = modelClass.getDeclaredConstructor();
            make.setAccessible(true);
            while (c.moveToNext()) {
                T o = make.newInstance();
                ((DataSupport) o).baseObjId = c.getLong(c.getColumnIndex("id"));
                for (Field f : fields(modelClass)) {
                    int i = c.getColumnIndex(column(f));
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(o, value(c, i, f.getType()));
                    }
                }
                list.add(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return list;
    }

    private static String table(Class<?> c) {
        return c.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String column(Field f) {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    private static SQLiteDatabase open(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        // An existing table keeps the columns it was made with, so writing a field added to the
        // model later fails, unlike LitePal, which alters its tables when the version in
        // litepal.xml is raised.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(modelClass)) {
            Class<?> t = f.getType();
            sql.append(", ").append(column(f)).append(t == String.class || t == char.class
                    || t == Character.class ? " TEXT" : t == float.class || t == double.class
                    || t == Float.class || t == Double.class ? " REAL" : " INTEGER");
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }

    /** The model's own plain fields (numbers, booleans, text), skipping static, transient and "id". */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                int mod = f.getModifiers();
                // A field named id is skipped, so a model's own id field is never written or
                // filled, unlike LitePal, which sets it from the row id. Fields of model or
                // collection types are skipped too, where LitePal stores them as associations.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.getName().equalsIgnoreCase("id")
                        || !(t.isPrimitive() || t == String.class || t == Character.class
                        || t == Boolean.class || Number.class.isAssignableFrom(t) && t.getName().startsWith("java.lang."))) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Object value(Cursor c, int i, Class<?> t) {
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        String s = c.getString(i);
        return s.isEmpty() ? '\0' : s.charAt(0);
    }
}
