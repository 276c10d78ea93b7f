/*
 * Throws IllegalArgumentException, with message formatted from values in the default locale,
 * whenever expression is false.
 */
package com.galtavia.blelocker.library.utils.hook.utils;

import java.util.Locale;

public class Validate {

    public static void isTrue(boolean expression, String message, Object... values) {
        if (expression) {
            return;
        }
        throw new IllegalArgumentException(String.format(Locale.getDefault(), message, values));
    }

}
