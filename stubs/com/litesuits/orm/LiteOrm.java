// Stand-in for the LiteOrm library: keeps annotated model objects in a SQLite database on
// android.database.sqlite, one table per model class, one column per plain field.
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LiteOrm {
    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> created = new HashSet<>();

    private LiteOrm(Context context, String dbName) {
        helper = new SQLiteOpenHelper(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Opens (or creates) the database file dbName in the app's database folder. */
    public static LiteOrm newCascadeInstance(Context context, String dbName) {
        return new LiteOrm(context, dbName);
    }

    /**
     * Inserts the object, or replaces the row with its key. An auto-increment key of 0 gets a new
     * number, which is also written back into the object. Returns the row id, -1 on failure.
     */
    public synchronized long save(Object entity) {
        Model m = table(entity.getClass());
        ContentValues values = m.values(entity);
        boolean auto = m.autoKey() && ((Number) m.get(m.key, entity)).longValue() <= 0;
        if (auto) {
            values.remove(m.columnOf(m.key));
        }
        long id = db().insertWithOnConflict(m.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (auto && id > 0) {
            m.setNumber(m.key, entity, id);
        }
        return id;
    }

    /** Writes the object's fields into the row with its key. Returns the number of rows changed. */
    public synchronized int update(Object entity) {
        Model m = table(entity.getClass());
        return db().update(m.name, m.values(entity), m.columnOf(m.key) + "=?",
                new String[]{String.valueOf(m.get(m.key, entity))});
    }

    /** The object whose key is id, or null. */
    public synchronized <T> T queryById(long id, Class<T> claxx) {
        Model m = table(claxx);
        ArrayList<T> found = m.read(db().query(m.name, null, m.columnOf(m.key) + "=?",
                new String[]{String.valueOf(id)}, null, null, null), claxx);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every stored object of the class, in key order. */
    public synchronized <T> ArrayList<T> query(Class<T> claxx) {
        Model m = table(claxx);
        return m.read(db().query(m.name, null, null, null, null, null, m.columnOf(m.key)), claxx);
    }

    /** Deletes the row with the object's key. Returns the number of rows deleted. */
    public synchronized int delete(Object entity) {
        Model m = table(entity.getClass());
        return db().delete(m.name, m.columnOf(m.key) + "=?",
                new String[]{String.valueOf(m.get(m.key, entity))});
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private Model table(Class<?> claxx) {
        Model m = new Model(claxx);
        if (created.add(claxx)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(m.name).append(" (");
            String sep = "";
            for (Map.Entry<String, Field> e : m.columns.entrySet()) {
                Field f = e.getValue();
                sql.append(sep).append(e.getKey()).append(' ').append(sqlType(f.getType()));
                if (f == m.key) {
                    sql.append(m.autoKey() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
                sep = ", ";
            }
            db().execSQL(sql.append(')').toString());
        }
        return m;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }

    private static boolean storable(Class<?> t) {
        return t.isPrimitive() || t == String.class || t == byte[].class || t == Character.class
                || t == Boolean.class || Number.class.isAssignableFrom(t) && t.getName().startsWith("java.lang.");
    }

    /** The table of one model class: its name, its key field and its columns. */
    private static class Model {
        final String name;
        final Map<String, Field> columns = new LinkedHashMap<>();
        Field key;

        Model(Class<?> claxx) {
            Table t = claxx.getAnnotation(Table.class);
            name = t != null ? t.value() : claxx.getSimpleName();
            for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Fields of any other type, such as lists or other model objects, get no
                    // column here, so they are never saved and keep their defaults when read back;
                    // the library's cascade instance instead also stores the objects related
                    // through its mapping annotations.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || !storable(f.getType())) {
                        continue;
                    }
                    f.setAccessible(true);
                    Column col = f.getAnnotation(Column.class);
                    columns.put(col != null ? col.value() : f.getName(), f);
                    if (f.getAnnotation(PrimaryKey.class) != null
                            || key == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
                        key = f;
                    }
                }
            }
            if (key == null) {
                throw new IllegalArgumentException(claxx.getName() + " has no @PrimaryKey field");
            }
        }

        boolean autoKey() {
            PrimaryKey pk = key.getAnnotation(PrimaryKey.class);
            return (pk == null || pk.value() == AssignType.AUTO_INCREMENT)
                    && sqlType(key.getType()).equals("INTEGER");
        }

        String columnOf(Field f) {
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                if (e.getValue() == f) {
                    return e.getKey();
                }
            }
            throw new IllegalStateException(f.getName());
        }

        Object get(Field f, Object o) {
            try {
                return f.get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setNumber(Field f, Object o, long n) {
            try {
                Class<?> t = f.getType();
                if (t == int.class || t == Integer.class) {
                    f.set(o, (int) n);
                } else if (t == short.class || t == Short.class) {
                    f.set(o, (short) n);
                } else {
                    f.set(o, n);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        ContentValues values(Object o) {
            ContentValues v = new ContentValues();
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                Object x = get(e.getValue(), o);
                if (x == null) {
                    v.putNull(e.getKey());
                } else if (x instanceof byte[]) {
                    v.put(e.getKey(), (byte[]) x);
                } else if (x instanceof Boolean) {
                    v.put(e.getKey(), (Boolean) x ? 1 : 0);
                } else if (x instanceof Float || x instanceof Double) {
                    v.put(e.getKey(), ((Number) x).doubleValue());
                } else if (x instanceof Number) {
                    v.put(e.getKey(), ((Number) x).longValue());
                } else {
                    v.put(e.getKey(), x.toString());
                }
            }
            return v;
        }

        <T> ArrayList<T> read(Cursor c, Class<T> claxx) {
            ArrayList<T> list = new ArrayList<>();
            try {
                Constructor<T> make = claxx.getDeclaredConstructor();
                make.setAccessible(true);
                while (c.moveToNext()) {
                    T o = make.newInstance();
                    for (Map.Entry<String, Field> e : columns.entrySet()) {
                        int i = c.getColumnIndex(e.getKey());
                        if (i >= 0 && !c.isNull(i)) {
                            e.getValue().set(o, fromCursor(c, i, e.getValue().getType()));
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

        private static Object fromCursor(Cursor c, int i, Class<?> t) {
            if (t == String.class) return c.getString(i);
            if (t == byte[].class) return c.getBlob(i);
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
}
