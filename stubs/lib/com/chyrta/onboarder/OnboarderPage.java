/*
 * Stand-in for OnboarderPage of the chyrta onboarder library (com.chyrta.onboarder), which no
 * registry serves for this pre-AndroidX app: one onboarding page given as resource ids (title and
 * description strings, an image, a background colour), shown by the OnboarderActivity stand-in.
 */
package com.chyrta.onboarder;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public class OnboarderPage {

    @StringRes
    private final int titleResourceId;
    @StringRes
    private final int descriptionResourceId;
    @DrawableRes
    private final int imageResourceId;
    @ColorRes
    private int backgroundColor;

    public OnboarderPage(@StringRes int title, @StringRes int description, @DrawableRes int imageResourceId) {
        this.titleResourceId = title;
        this.descriptionResourceId = description;
        this.imageResourceId = imageResourceId;
    }

    /** @param backgroundColor a colour resource id, not a colour value; 0 for none */
    public void setBackgroundColor(@ColorRes int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @StringRes
    public int getTitleResourceId() {
        return titleResourceId;
    }

    @StringRes
    public int getDescriptionResourceId() {
        return descriptionResourceId;
    }

    @DrawableRes
    public int getImageResourceId() {
        return imageResourceId;
    }

    @ColorRes
    public int getBackgroundColor() {
        return backgroundColor;
    }
}
