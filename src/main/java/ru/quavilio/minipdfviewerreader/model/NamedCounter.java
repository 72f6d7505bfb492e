/*
 * Holds a fixed name paired with a count that can be read and replaced later through the setter.
 */
package ru.quavilio.minipdfviewerreader.model;

public class NamedCounter {

    private int count;
    private final String name;

    public NamedCounter(String mName, int mCount) {
        count = mCount;
        name = mName;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int mCount) {
        count = mCount;
    }

}
