package com.norvivel.rewards;

import android.util.Patterns;

/**
 * Input checks shared by the login, sign-up, reset and settings screens.
 */
public class Validation {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A password needs at least 6 characters. */
    public static boolean checkPasswordLetter(String password) {
        return password != null && password.length() >= 6;
    }
}
