/*
 * Static check that returns true when a string is empty or only whitespace; a null argument throws
 * when trim is called.
 */
package es.telsalin.drivers.managers;

import android.text.TextUtils;

public final class ValidationManager {

    private static final String TAG = ValidationManager.class.getSimpleName();

    private ValidationManager() {
    }

    public static Boolean validateEmptyString(String value) {
        return TextUtils.isEmpty(value.trim());
    }
}
