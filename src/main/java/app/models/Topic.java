/*
 * Holds a topic's id and name, both set once in the constructor and read through plain getters.
 */
package app.models;

/**
 * A topic (hashtag) with its id and its name.
 */
public class Topic {

    private String id;
    private String name;

    public Topic(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
