// Stand-in for the Segment analytics SDK: an event's properties, kept in a map and sent nowhere.
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Properties extends LinkedHashMap<String, Object> {

    public Properties putName(String name) {
        put("name", name);
        return this;
    }

    public Properties putCategory(String category) {
        put("category", category);
        return this;
    }
}
