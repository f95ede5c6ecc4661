package com.elvalio.itelmobiledialer.util;

/** Shared constants. VIDEO_QUALITIES is indexed by the "video_bitrate" preference (default 2). */
public class Constants {
    public static final String[] VIDEO_QUALITIES = {"High", "Medium", "Low"};
}
