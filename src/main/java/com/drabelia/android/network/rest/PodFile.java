package com.drabelia.android.network.rest;

import retrofit.mime.TypedByteArray;

/**
 * a trivial subtype of {@link TypedByteArray} that allows a filename to be specified and returned
 * which in turn allows the correct Content-Disposition header to be set in the upload request
 */
public class PodFile extends TypedByteArray {

    /**
     * Stored as given and may be null.
     */
    private final String filename;

    public PodFile(String mimeType, byte[] bytes, String filename) {
        super(mimeType, bytes);
        this.filename = filename;
    }

    @Override
    public String fileName() {
        // Returned unchanged, so a null filename gives the same part header as a plain
        // TypedByteArray.
        return filename;
    }
}
