package com.elvalio.itelmobiledialer.util;

/** Build settings of the dialer: the version shown in About and sent in the User-Agent. */
public class Configuration {
    public static String VERSION = "1.0";
}
