package com.ralrovo.acr.models;

/**
 * Mutable holder. Until set, path and title are null and size, lastModified and status are 0.
 */
public class AudioFile {


    private String path, title;
    private long size, lastModified;
    private int status;


    public int getStatus() {
        return status;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }



    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }



    public void setStatus(int status) {
        this.status = status;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setSize(long size) {
        this.size = size;
    }


    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
