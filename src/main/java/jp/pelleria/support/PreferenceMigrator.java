/*
 * Copies entries from a named SharedPreferences file into the default preferences once. The public
 * migrate opens both files. The private one returns early if the old file already holds
 * migrated=true. Otherwise it copies String, Boolean, Integer, Long and Float values, leaving
 * other types such as string sets behind, and overwrites keys of the same name in the default
 * file.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

/**
 * use default SP only
 */
public class PreferenceMigrator {
    private static final String MIGRATED_KEY = "migrated";

    public static void migrate(String oldPreferenceName, Context context) {
        SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences oldPrefs = context.getSharedPreferences(oldPreferenceName, Context.MODE_PRIVATE);
        migrate(oldPrefs, newPrefs);
    }

    private static void migrate(SharedPreferences oldPrefs, SharedPreferences newPrefs) {
        // already migrated
        if (oldPrefs.getBoolean(MIGRATED_KEY, false)) {
            return;
        }

        SharedPreferences.Editor newEditor = newPrefs.edit();
        for (Map.Entry<String, ?> entry : oldPrefs.getAll().entrySet()) {
            Object value = entry.getValue();

            if (value instanceof String) {
                newEditor.putString(entry.getKey(), (String) value);
                continue;
            }

            if (value instanceof Boolean) {
                newEditor.putBoolean(entry.getKey(), (Boolean) value);
                continue;
            }

            if (value instanceof Integer) {
                newEditor.putInt(entry.getKey(), (Integer)value);
                continue;
            }

            if (value instanceof Long) {
                newEditor.putLong(entry.getKey(), (Long) value);
                continue;
            }

            if (value instanceof Float) {
                newEditor.putFloat(entry.getKey(), (Float) value);
                continue;
            }
        }

        // The marker is written only after the copy commits, so a failed copy is retried on the
        // next call; it is stored in the old file, which is created if it did not exist.
        if (newEditor.commit()) {
            SharedPreferences.Editor markEditor = oldPrefs.edit();
            if (markEditor.putBoolean(MIGRATED_KEY, true).commit()) {
                Log.d("migration", "マイグレーション成功");
            }
        }
    }
}
