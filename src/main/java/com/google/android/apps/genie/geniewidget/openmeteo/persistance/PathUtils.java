package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

/**
 * Class for manipulating paths without a file system.
 */
class PathUtils {
    private PathUtils() { }

    /**
     * Get the extension of a path.
     * 
     * @param path
     *            The path
     * @return The lower case extension of the path or null if the path has no extension.
     */
    public static String getExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        int slashIndex = path.lastIndexOf('/');
        // The dot must come after the last slash and must not be the last character. So
        // "dir.d/file" and "file." give null, while ".cfg" gives "cfg".
        if (dotIndex > slashIndex && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return null;
    }
}
