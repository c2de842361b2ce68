/*
 * Plain data holder for one song, with no logic beyond its accessors. MediaFileDao writes every
 * field to a media_file row and reads the fields back in a fixed column order.
 */
package com.app.music.downloader.musicdownloader.greendao.entity;

/**
 * A song found by a search and, once stored, a download. The id is the download id.
 */
public class MediaFile {
    /**
     * Stored in the UNIQUE _id column, so two stored files can never share a value.
     */
    private long id;
    private String title;
    private String author;
    /**
     * Kept as whatever text it was given; nothing here parses or checks it.
     */
    private String duration;
    private String url;
    private String path;
    // Epoch milliseconds as a string.
    private String createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * The song's name used in the saved file name: its title.
     */
    public String getName() {
        // Returns the same value as getTitle, so a null title gives a null name.
        return title;
    }

    @Override
    public String toString() {
        return "MediaFile{id=" + id
                + ", title='" + title + '\''
                + ", author='" + author + '\''
                + ", duration='" + duration + '\''
                + ", url='" + url + '\''
                + ", path='" + path + '\''
                + ", createTime='" + createTime + '\''
                + '}';
    }
}
