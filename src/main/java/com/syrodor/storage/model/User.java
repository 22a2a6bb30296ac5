/*
 * Holds a user's id, number, name and creation and modification dates. They are filled either from
 * an RUser, whose date strings are parsed, or from raw values with epoch milliseconds. set
 * replaces every field from another User, and setName replaces only the name.
 */
package com.syrodor.storage.model;

import android.support.annotation.NonNull;

import com.syrodor.cloud.diff.data.RUser;

import java.text.ParseException;
import java.util.Date;

public class User {
    private static final String LOG_TAG = User.class.getSimpleName();

    private int id;
    private String number;
    private String name;
    private Date created, modified;

    /**
     * Sets id to -1. A missing date string becomes the current time, while a ParseException stops
     * the block, so the failing date and any later one stay null.
     */
    public User(@NonNull RUser rUser) {
        this.id = -1;
        this.number = rUser.getNumber();
        this.name = rUser.getName();
        try {
            String created = rUser.getCreated();
            this.created = created != null ? com.syrodor.System.dateTimeFormat.parse(created) : new Date(System.currentTimeMillis());
            String modified = rUser.getModified();
            this.modified = modified != null ? com.syrodor.System.dateTimeFormat.parse(modified) : new Date(System.currentTimeMillis());
        } catch (ParseException ignored) {
        }
    }

    public User(int id, String number, String name, long created, long modified) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.created = new Date(created);
        this.modified = new Date(modified);
    }

    /**
     * Copies field by field, so both objects then share the same Date instances.
     */
    public void set(@NonNull User user) {
        this.id = user.id;
        this.number = user.number;
        this.name = user.name;
        this.created = user.created;
        this.modified = user.modified;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    public void setName(String name) {
        this.name = name;
    }
}
