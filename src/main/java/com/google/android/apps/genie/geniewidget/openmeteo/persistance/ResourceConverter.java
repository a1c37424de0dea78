package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;

/**
 * Interface for converting web resources.
 */
public interface ResourceConverter {
    /**
     * Rewrites the resource links in a document.
     * 
     * @param url
     *            URL from which the resource was downloaded from.
     * @param inputFile
     *            Temporary file to read input from.
     * @param outputFile
     *            File to write final data to.
     * @param inputEncoding
     *            The encoding of the input content.
     * @param resolver
     *            Provider used to rewrite paths.
     * 
     * @throws IOException
     *             Thrown if an IO error occurs.
     */
    void convert(String url, String inputFile, String outputFile, String inputEncoding, ResourceResolver resolver) throws IOException;
}
