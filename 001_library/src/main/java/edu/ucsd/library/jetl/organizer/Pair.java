package edu.ucsd.library.jetl.organizer;

/**
 * One file of an upload task: the key is the content label (e.g. "1-2", or "" for a simple
 * object) and the value is the source file path.
 */
public class Pair {
    private String key = null;
    private String value = null;

    public Pair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
