/*
 * Plain value object for an audio file's name, path, size, modification time and duration, with
 * one getter and one setter per field.
 */
package com.ralrovo.acr.models;

/**
 * Mutable holder. Until set, name and path are null and size, lastModified and duration are 0.
 */
public class AudioFile {


    private String name, path;
    private long size, lastModified;
    private int duration;


    public int getDuration() {
        return duration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }



    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }



    /**
     * Setters store whatever they are given, with no checks, so null or negative values pass
     * through unchanged.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setSize(long size) {
        this.size = size;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }


}
