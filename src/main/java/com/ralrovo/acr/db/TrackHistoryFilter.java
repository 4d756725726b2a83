/*
 * Maps one row of tb_track_history: an autoincrement long id plus the contact number, contact
 * name, creation date and creation time, stored as nullable text. Room reads and writes the row
 * through the getters and setters.
 */
package com.ralrovo.acr.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The unique index on id is part of the table shape checked after a migration, so changing it here
 * changes what the database expects on disk.
 */
@Entity(tableName = "tb_track_history",indices = {@Index(value = {"id"},unique = true)})
public class TrackHistoryFilter {

    // New objects keep the default 0, which makes the insert assign an id. Insert returns nothing,
    // so the object itself still holds 0 until the row is read back.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;

    @ColumnInfo(name = "contactNumber")
    private String contactNumber;

    @ColumnInfo(name = "contactName")
    private String contactName;

    @ColumnInfo(name = "created_date")
    private String createdDate;

    @ColumnInfo(name = "created_Time")
    private String createdTime;

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public long getId() {
        return id;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setId(long id) {
        this.id = id;
    }
}
