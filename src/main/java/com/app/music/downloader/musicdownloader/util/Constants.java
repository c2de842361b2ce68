/*
 * Holds one shared string constant, Source, whose value equals its name.
 */
package com.app.music.downloader.musicdownloader.util;

public class Constants {

    public static final String Source = "Source";

}
