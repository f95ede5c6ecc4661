// Stand-in for the Segment analytics SDK: a user's traits, kept in a map and sent nowhere.
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Traits extends LinkedHashMap<String, Object> {
}
