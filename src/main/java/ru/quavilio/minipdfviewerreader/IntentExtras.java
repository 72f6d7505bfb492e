/*
 * Holds the intent extra keys used to pass a file path and a file name.
 */
package ru.quavilio.minipdfviewerreader;

public class IntentExtras {

    public static String extraPath = "EXTRA_PATH";
    public static String extraFilename = "EXTRA_FILENAME";
}
