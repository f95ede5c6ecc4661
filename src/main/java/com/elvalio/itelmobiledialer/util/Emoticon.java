package com.elvalio.itelmobiledialer.util;

/**
 * Plain holder for one emoticon: a name, a shortcut string, an icon value and a numeric id.
 */
public class Emoticon {
    public int icon, id;
    public String name, short_cut;

    public Emoticon() {
        super();
    }

    public Emoticon(String n, String sc, int ic, int idInt) {
        this.name = n;
        this.short_cut = sc;
        this.icon = ic;
        this.id = idInt;
    }
}
