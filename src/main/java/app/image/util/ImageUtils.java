package app.image.util;

/**
 * Image helpers; CompressParam carries the compression settings that ImageStore.saveStream takes.
 */
public final class ImageUtils {

    public static class CompressParam {
    }
}
