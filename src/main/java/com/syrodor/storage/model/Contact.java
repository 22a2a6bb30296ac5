/*
 * Holds a phone contact's id, number, display name and thumbnail URI, built directly or from a
 * ContactUtil contact. Names are passed through Util.getNormalizedPersianLettersOnly everywhere
 * except the three-argument constructor.
 */
package com.syrodor.storage.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.util.ContactUtil;
import com.syrodor.util.Util;

public class Contact {

    private int id;
    private String number;
    @Nullable
    private String name;
    private String thumbnailUri;

    /**
     * Stores the name as given, unlike the other constructors and set, which normalize it.
     */
    public Contact(String number, String name, String thumbnailUri) {
        this.id = -1; //not specified
        this.number = number;
        this.name = name;
        this.thumbnailUri = thumbnailUri;
    }

    public Contact(int id, String number, String name, String thumbnailUri) {
        this.id = id;
        this.number = number;
        this.name = Util.getNormalizedPersianLettersOnly(name);
        this.thumbnailUri = thumbnailUri;
    }

    public Contact(@NonNull ContactUtil.Contact contact) {
        this.id = -1;
        this.number = contact.getNumber();
        this.name = Util.getNormalizedPersianLettersOnly(contact.getName());
        this.thumbnailUri = contact.getThumbnailUri();
    }

    /**
     * Copies every field from another contact and normalizes the name again on the way.
     */
    public void set(@NonNull Contact contact) {
        id = contact.id;
        number = contact.number;
        name = Util.getNormalizedPersianLettersOnly(contact.name);
        thumbnailUri = contact.thumbnailUri;
    }

    public int getId() {
        return id;
    }

    /**
     * Never returns null: a null number reads as an empty string, and getName does the same for
     * the name.
     */
    @NonNull
    public String getNumber() {
        return number != null ? number : "";
    }

    @NonNull
    public String getName() {
        return name != null ? name : "";
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
