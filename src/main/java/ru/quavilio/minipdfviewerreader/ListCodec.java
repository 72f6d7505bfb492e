/*
 * Turns a list of PdfItem objects into Base64 text and back using Java serialization, so Prefs can
 * store the widget list as one string. encode returns null when writing fails. decode returns an
 * empty list when the text is not valid Base64, cannot be deserialised, or is not a List.
 */
package ru.quavilio.minipdfviewerreader;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import ru.quavilio.minipdfviewerreader.model.PdfItem;

public class ListCodec {

    //Encodes a list into a Base64 string for storing in SharedPreferences
    public static String encode(List<PdfItem> widgetList) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // The whole list, including each PdfItem, goes through Java serialization. PdfItem and
            // its fields must therefore be Serializable, or this throws an IOException and encode
            // returns null.
            objectOutputStream.writeObject(widgetList);
            // Closing flushes the buffered object data into the byte stream before its bytes are
            // taken.
            objectOutputStream.close();
            // Base64.DEFAULT inserts line breaks; decode uses the same flag.
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //Decodes a list that was loaded from SharedPreferences
    public static List<PdfItem> decode(String encodedList) {
        // Starts empty so that every caught failure below still returns a usable list.
        List<PdfItem> pathList = new ArrayList<>();
        ObjectStreamClass.lookup(PdfItem.class.getClass()).getSerialVersionUID();
        try {
            byte b[] = Base64.decode(encodedList, Base64.DEFAULT);
            ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(b));
            // Only the List type is checked at runtime by this cast; the element types are not
            // checked until items are used as PdfItem.
            pathList = (List<PdfItem>) oi.readObject();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
        return pathList;
    }
}
