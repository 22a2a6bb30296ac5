package com.syrodor.view.general;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.R;

/**
 * Provide methods to check validity of data pieces.
 */
public class DataVerification {
    // Maximum length of user name
    private static final int USER_NAME_MAX_LENGTH = 50;

    private static Resources sResources;

    /**
     * Must be called before verifyUserName, which reads sResources.
     */
    public static void initialize(@NonNull Context context) {
        sResources = context.getResources();
    }

    /**
     * Check validity of user name. A valid user name should be:
     * 1. Not empty
     * 2. Not longer than a limit length
     *
     * @param userName name in question
     * @return null if it's valid, the reason string otherwise
     */
    @Nullable
    public static String verifyUserName(@NonNull String userName) {
        // A name made only of whitespace counts as empty.
        if (userName.trim().equals("")) {
            return sResources.getString(R.string.verification_empty_user_name);
        }
        else if (userName.trim().length() > USER_NAME_MAX_LENGTH) {
            return String.format(
                    sResources.getString(R.string.verification_too_long_user_name),
                    USER_NAME_MAX_LENGTH);
        }

        return null;
    }
}
