package utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the extension, and every directory. The extension "*"
 * accepts every file. The description is what the filter shows in a combo box.
 */
public class ExtensionFileFilter implements FileFilter {

    private String extension;
    private String description;

    public ExtensionFileFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    public boolean accept(File file) {
        if (extension.equals("*") || file.isDirectory()) {
            return true;
        }
        return file.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    public String toString() {
        return description;
    }
}
