/*
 * Copies the public fields of one configured class to and from a private SharedPreferences file by
 * reflection, using each field's name as its key. init must run first: it stores the file name and
 * class in the static instance that getPreferences, savePreferences and clearPreferences all read.
 * Called before init, each of them fails with a NullPointerException. Reading and writing handle
 * only String, Integer, Float, Long and Boolean fields. Checked reflection failures come back as
 * IllegalStateException with the cause kept.
 */
package com.dorririx.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

public class PreferencesHelper {

    public static final String TAG = "KGPrefsHelper";

    public static PreferencesHelper instance;

    private String PREF_FILE_NAME;

    private Class<?> PREFS_CLASS;

    /**
     * Calling init again replaces the instance, so later reads and writes use the new file and
     * class.
     */
    public static void init(String prefsName, Class<?> prefsClass) {
        instance = new PreferencesHelper();

        instance.PREF_FILE_NAME = prefsName;
        instance.PREFS_CLASS = prefsClass;
    }

    /**
     * Builds a new object of the configured class through its no-argument constructor. It then
     * fills each field of the five handled types from the key with the same name. A missing key
     * gets a default: "" for String, 0 for Integer, Float and Long, and false for Boolean. The
     * unchecked cast relies on the caller's T matching the configured class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPreferences(Context context) {
        Object object = null;
        try {
            object = instance.PREFS_CLASS.newInstance();
            SharedPreferences preferences = context.getSharedPreferences(instance.PREF_FILE_NAME, Context.MODE_PRIVATE);

            // getFields returns public fields, inherited ones included. A field declared as
            // primitive int or boolean does not match the boxed classes below, so it keeps its
            // initial value.
            final Field[] fields = instance.PREFS_CLASS.getFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getType() == String.class) {
                    object.getClass().getField(fields[i].getName())
                            .set(object, preferences.getString(fields[i].getName(), ""));
                } else if (fields[i].getType() == Integer.class) {
                    object.getClass().getField(fields[i].getName())
                            .set(object, preferences.getInt(fields[i].getName(), 0));
                } else if (fields[i].getType() == Float.class) {
                    object.getClass().getField(fields[i].getName())
                            .set(object, preferences.getFloat(fields[i].getName(), 0F));
                } else if (fields[i].getType() == Long.class) {
                    object.getClass().getField(fields[i].getName())
                            .set(object, preferences.getLong(fields[i].getName(), 0L));
                } else if (fields[i].getType() == Boolean.class) {
                    object.getClass().getField(fields[i].getName())
                            .set(object, preferences.getBoolean(fields[i].getName(), false));
                }
            }
        } catch (IllegalArgumentException e) {
            // Each checked failure, such as an abstract class or a constructor that cannot be
            // reached, becomes an unchecked exception.
            throw new IllegalStateException("Preferences not read", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Preferences not read", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Preferences not read", e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Preferences not read", e);
        }
        return (T) object;
    }

    /**
     * Removes every key in the file. commit writes before returning, so the file is empty once
     * this call ends.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(instance.PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Reads the fields from the object's own class, not the configured one, and stages all writes
     * in one editor. A reflection failure partway through throws before commit, so none of the
     * staged changes are stored.
     */
    public static <T> void savePreferences(Context context, T preferences) {
        Class<?> preferencesClass = preferences.getClass();
        final SharedPreferences pref = context.getSharedPreferences(instance.PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        try {
            final Field[] fields = preferencesClass.getFields();
            for (int i = 0; i < fields.length; i++) {
                // The null check comes before the type checks, so a null field of any type has its
                // key removed, even a type the branches below would skip.
                if (fields[i].get(preferences) == null) {
                    // A null field is stored as no key, as putString does for a null String.
                    ed.remove(fields[i].getName());
                } else if (fields[i].getType() == String.class) {
                    ed.putString(fields[i].getName(), (String) preferencesClass
                            .getField(fields[i].getName())
                            .get(preferences));
                } else if (fields[i].getType() == Integer.class) {
                    ed.putInt(fields[i].getName(), (Integer) preferencesClass
                            .getField(fields[i].getName())
                            .get(preferences));
                } else if (fields[i].getType() == Float.class) {
                    ed.putFloat(fields[i].getName(), (Float) preferencesClass
                            .getField(fields[i].getName())
                            .get(preferences));
                } else if (fields[i].getType() == Long.class) {
                    ed.putLong(fields[i].getName(), (Long) preferencesClass
                            .getField(fields[i].getName())
                            .get(preferences));
                } else if (fields[i].getType() == Boolean.class) {
                    ed.putBoolean(fields[i].getName(), (Boolean) preferencesClass
                            .getField(fields[i].getName())
                            .get(preferences));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Preferences not saved", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Preferences not saved", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Preferences not saved", e);
        }
        // Reached only after every field was handled. commit writes the whole batch before
        // returning.
        ed.commit();
    }
}
