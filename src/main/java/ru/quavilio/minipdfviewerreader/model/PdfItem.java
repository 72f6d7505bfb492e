/*
 * Carries a PDF file's display name and absolute path; being Serializable lets it travel inside
 * widget click intent extras.
 */
package ru.quavilio.minipdfviewerreader.model;

import java.io.Serializable;

// serializable для виджета
public class PdfItem implements Serializable {

    private final String name;
    private final String path;

    public PdfItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal only when both name and path match, which is what the widget scan's
        // duplicate check relies on.
        if (o instanceof PdfItem) {
            PdfItem file = (PdfItem) o;
            return name.equals(file.getName()) && path.equals(file.getPath());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode() + path.hashCode();
    }

}
