/*
 * Creates an empty, uniquely named .jpg file in the app's external cache directory for an image to
 * be written into. It returns null when that directory is unavailable or when creating the file
 * throws an IOException, so callers must check for null.
 */
package pro.theboard.utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pro.theboard.BoardApp;

import timber.log.Timber;

public class StorageUtil {

    private static final String FILE_NAME_PREFIX = "JPEG_";
    private static final String FILE_NAME_POSTFIX = ".jpg";

    public static File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", LocaleUtil.getLocaleCurrent()).format(new Date());
        // The trailing underscore separates the timestamp from the random digits that
        // createTempFile inserts between the prefix and the ".jpg" suffix.
        String imageFileName = FILE_NAME_PREFIX + timeStamp + "_";
        File storageDir = BoardApp.Companion.getContext().getExternalCacheDir();
        File image = null;

        if (storageDir != null) {
            try {
                image = File.createTempFile(
                        imageFileName,  /* prefix */
                        FILE_NAME_POSTFIX,         /* suffix */
                        storageDir      /* directory */
                );
            } catch (IOException e) {
                Timber.e(e, e.getMessage());
            }
        }

        return image;
    }

}
