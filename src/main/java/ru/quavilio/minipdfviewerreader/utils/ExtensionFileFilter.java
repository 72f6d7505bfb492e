package ru.quavilio.minipdfviewerreader.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories, so a scan can recurse through them, and files ending in one of the
 * extensions, in any case.
 */
public class ExtensionFileFilter implements FileFilter
{
    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions)
    {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file)
    {
        if (file.isDirectory())
            return true;
        for (String extension : extensions)
        {
            if (file.getName().toLowerCase().endsWith(extension))
                return true;
        }
        return false;
    }
}
