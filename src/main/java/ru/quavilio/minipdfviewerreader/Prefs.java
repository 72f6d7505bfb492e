/*
 * Wraps one private SharedPreferences file named "MainActivity" behind a singleton that
 * App.onCreate creates with initInstance; getInstance returns null until then. Besides typed get
 * and put helpers, whose writes use the asynchronous apply, it stores two structured values. The
 * saved-file list is kept as a string set of "count###name" entries, and the widget list as one
 * ListCodec string under "WIDGET_LIST".
 */
package ru.quavilio.minipdfviewerreader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.quavilio.minipdfviewerreader.model.NamedCounter;
import ru.quavilio.minipdfviewerreader.model.PdfItem;

public class Prefs {

    /**
     * Set at most once: later initInstance calls keep the preferences from the first context.
     */
    private static Prefs instance;

    private SharedPreferences preferences;

    private Prefs(Context context) {
        if (preferences == null) {
            // Reads through the given context, so passing an Activity still opens the same named
            // app-wide file.
            preferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        }
    }

    public static Prefs getInstance() {
        return instance;
    }

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new Prefs(context);
        }
    }

    public boolean getBoolean(String key, boolean defVal) {
        return preferences.getBoolean(key, defVal);
    }

    public int getInt(String key, int defVal) {
        return preferences.getInt(key, defVal);
    }

    //Loads the saved file list stored as "count###name" entries
    public List<NamedCounter> getSavedFiles() {
        List<NamedCounter> savedFiles = new ArrayList<>();
        final Set<String> stringSet = getStringSet("SAVED_FILE_LIST");
        // Entries come from a set, so the returned list has no defined order.
        for (String data : stringSet) {
            // Only the first "###" delimits, so "3###a###b" loads as name "a###b" with count 3.
            String[] delimitedStrings = data.split("###", 2);
            int count = 0;
            try {
                // A bad entry is skipped and loading goes on: "abc" fails to parse, and "5" parses
                // but has no name at index 1.
                count = Integer.parseInt(delimitedStrings[0]);
                savedFiles.add(new NamedCounter(delimitedStrings[1], count));
            } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                //Data in an unknown format
                indexOutOfBoundsException.printStackTrace();
            } catch (NumberFormatException numberFormatException) {
                //Cannot parse integer from String
                numberFormatException.printStackTrace();
            }
        }
        return savedFiles;
    }

    public String getString(String key, String defVal) {
        return preferences.getString(key, defVal);
    }

    public Set<String> getStringSet(String key) {
        // A missing key yields a fresh empty set, so the loop in getSavedFiles simply adds
        // nothing.
        return preferences.getStringSet(key, new HashSet<String>());
    }

    public List<PdfItem> getWidgetList(String encodedList) {
        return ListCodec.decode(encodedList);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    //Saves the widget list as an encoded string
    public void saveWidgetList(List<PdfItem> pdfItems) {
        // ListCodec.encode returns null on failure, and putString with a null value removes the
        // key, so a failed save erases the stored widget list.
        putString("WIDGET_LIST", ListCodec.encode(pdfItems));
    }

    public void putBoolean(String key, Boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void saveSavedFiles(List<NamedCounter> files) {
        // Two counters with the same count and name collapse into a single set entry.
        Set<String> fileSet = new HashSet<>();
        for (NamedCounter namedCounter : files) {
            //Storing counter with delimiter to parse easier
            fileSet.add(namedCounter.getCount() + "###" + namedCounter.getName());
        }
        // Writes the new set whole, replacing whatever set was stored under this key.
        putStringSet("SAVED_FILE_LIST", fileSet);
    }

    public void putString(String key, String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }
}
