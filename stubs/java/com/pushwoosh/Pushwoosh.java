// Stand-in for the Pushwoosh push SDK: never registers, so it has no device id.
package com.pushwoosh;

public class Pushwoosh {
    private static final Pushwoosh instance = new Pushwoosh();

    public static Pushwoosh getInstance() {
        return instance;
    }

    public String getHwid() {
        return "";
    }
}
