/*
 * Declares image storage that saves a bitmap, or a stream with compression settings, under a
 * destination path and resolves such a path to a File.
 */
package app.image.storage;

import android.graphics.Bitmap;

import app.image.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ImageStore {
    boolean saveBitmap(String destPath, Bitmap bitmap) throws IOException;

    boolean saveStream(String destPath, InputStream stream, ImageUtils.CompressParam compressParam) throws IOException;

    File getFile(String destPath);
}
