/*
 * Turns base64 image text into a Bitmap for callers that receive images as strings.
 */
package cn.alralio.screenrecord.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ConvertUtil {
    /**
     * Decodes base64 image text, with or without a "data:image/...;base64," prefix; null when it
     * can't be read.
     */
    public static Bitmap convertToBitmap(String base64) {
        try {
            // Without a comma, indexOf gives -1, so adding 1 keeps the whole string. With a data
            // prefix it keeps only what follows the first comma.
            String data = base64.substring(base64.indexOf(',') + 1);
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }
}
