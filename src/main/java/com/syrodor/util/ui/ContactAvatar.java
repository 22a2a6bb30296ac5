/*
 * Avatar that looks up a contact's photo thumbnail in Storage by phone number and passes it to
 * setAvatar with a name label.
 */
package com.syrodor.util.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodor.storage.Storage;

import my.library.ui.Avatar;

public class ContactAvatar extends Avatar {
    public ContactAvatar(Context context, ImageView ivAvatar, TextView txtInitials) {
        super(context, ivAvatar, txtInitials);
    }

    /**
     * number may be null; it is used only for the photo lookup, and name is passed through as
     * given.
     */
    public void setNumberAndName(@Nullable String number, @NonNull String name) {
        Storage storage = Storage.getInstance();
        setAvatar(name, storage.getContactPhotoThumbnailUri(number));
    }

    public void setNumber(@NonNull String number) {
        Storage storage = Storage.getInstance();
        String name = storage.getContactDisplayName(number, false);

        // When the lookup gives an empty name, the number itself is used as the label.
        setAvatar("".equals(name) ? number : name, storage.getContactPhotoThumbnailUri(number));
    }
}
