package com.elvalio.itelmobiledialer.topup;

/** An id and its name, as the socket server lists countries, operators and service types. */
class NameID {
    private int id;
    private String name;

    public NameID(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
