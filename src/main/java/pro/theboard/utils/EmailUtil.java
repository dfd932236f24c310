package pro.theboard.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailUtil {

    /**
     * True for a non-empty text that is a whole e-mail address, such as "name@example.com".
     */
    public static boolean isValidEmail(CharSequence text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
