/*
 * Serializable record of one call recording, holding its file, contact and date text, flags, and a
 * cached photo and avatar, with identity taken from the file.
 */
package com.ralrovo.acr.models;

import android.graphics.Bitmap;

import com.amulyakhare.textdrawable.TextDrawable;
import com.ralrovo.acr.base.BaseModel;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class CallRecordInfo extends BaseModel implements Serializable {
    public String dateText;
    public String displayName;
    public String note;
    public Date date;
    public String timeText;
    public String phoneNumber;
    public File file;
    public boolean selected;
    public boolean starred;
    public boolean favorite;
    public String durationText;
    public boolean incoming;
    public boolean deleted;
    /**
     * transient, so the photo and avatar are dropped on serialization and come back null.
     */
    public transient Bitmap photo;
    public transient TextDrawable avatar;

    @Override
    public boolean equals(Object obj) {
        // Without a file, equality falls back to BaseModel. With one, two records with equal File
        // objects are equal regardless of their other fields.
        if (file == null) return super.equals(obj);
        return file.equals(((CallRecordInfo) obj).file);
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing the file, or falls back to BaseModel when there is none.
        if (file == null) return super.hashCode();
        return file.hashCode();
    }
}
