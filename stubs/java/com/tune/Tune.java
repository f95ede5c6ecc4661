// Stand-in for the TUNE attribution SDK: measures and sends nothing.
package com.tune;

public class Tune {
    private static final Tune instance = new Tune();

    public static Tune getInstance() {
        return instance;
    }

    public void measureEvent(String eventName) {
    }
}
