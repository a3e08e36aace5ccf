/*
 * Detects a file's image format from its leading bytes, and opens or saves file streams.
 * getImageTypeByPath and getImageType read one eight-byte header and test it against each
 * signature through matchesSignature, while openFileStream and saveStream are separate helpers.
 * Failures are swallowed, so detection yields UNKNOWN and saving yields false.
 */
package com.ss.union.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {

    private static final byte[] GIF87_HEADER = {0x47, 0x49, 0x46, 0x38, 0x37, 0x61};
    private static final byte[] GIF89_HEADER = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61};
    private static final byte[] JPEG_HEADER = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] PNG_HEADER = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', (byte) 0x1a, '\n'};

    public enum ImageType {
        UNKNOWN, JPG, PNG, GIF
    }

    /**
     * Returns UNKNOWN for a null or missing file and on any read error; a stream that was opened
     * is closed in finally.
     */
    public static ImageType getImageType(File file) {
        ImageType imageType = ImageType.UNKNOWN;
        if (file == null || !file.exists()) {
            return imageType;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] header = new byte[8];
            inputStream.read(header);
            // GIF signatures are tested first, then JPEG, then PNG, and the first match decides
            // the type.
            if (matchesSignature(header, GIF89_HEADER) || matchesSignature(header, GIF87_HEADER)) {
                imageType = ImageType.GIF;
            } else if (matchesSignature(header, JPEG_HEADER)) {
                imageType = ImageType.JPG;
            } else if (matchesSignature(header, PNG_HEADER)) {
                imageType = ImageType.PNG;
            }
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return imageType;
    }

    public static ImageType getImageTypeByPath(String path) {
        // A path that StringUtils.isEmpty accepts gives UNKNOWN without touching the file system.
        return StringUtils.isEmpty(path) ? ImageType.UNKNOWN : getImageType(new File(path));
    }

    /**
     * Compares only the first signature.length bytes, so header must be at least that long, which
     * the eight-byte buffer ensures for every signature here; e.g. a header whose first three
     * bytes equal JPEG_HEADER matches it whatever its other five bytes are.
     */
    private static boolean matchesSignature(byte[] header, byte[] signature) {
        boolean result = false;
        if (header == null || signature == null) {
            return result;
        }
        int header_len = signature.length;
        for (int i = 0; i < header_len; i++) {
            if (header[i] != signature[i]) {
                return result;
            }
        }
        result = true;
        return result;
    }


    /**
     * Returns an open stream for the caller to close, or null when the file is missing or cannot
     * be opened.
     */
    public static InputStream openFileStream(String path) {
        InputStream is = null;
        File file = new File(path);
        if (file.exists()) {
            try {
                is = new FileInputStream(file);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return is;
    }


    /**
     * Copies what remains of is into savePath/filename in 1024-byte chunks, creating missing
     * directories and overwriting an existing file; returns true only when the copy and both
     * closes succeed. A non-null is is closed on every path, so callers cannot reuse it, and a
     * null is returns false.
     */
    public static boolean saveStream(InputStream is, String savePath, String filename) {
        boolean result = false;
        if (is != null) {
            FileOutputStream outputStream = null;
            try {
                File saveDir = new File(savePath);
                if (saveDir.exists() || saveDir.mkdirs()) {
                    File file = new File(saveDir, filename);
                    outputStream = new FileOutputStream(file);
                    byte[] bytes = new byte[1024];
                    int count;
                    while ((count = is.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, count);
                    }
                    // Closing inside the try lets a failed close make the result false; finally
                    // closes again for paths that threw earlier.
                    outputStream.flush();
                    outputStream.close();
                    is.close();
                    result = true;
                }
            } catch (Exception e) {
                Logger.d("FileUtils", "save inputstream error: " + e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

}
