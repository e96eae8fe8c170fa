/*
 * Holds a group's name, picture url, id and an optional type, all set only through the
 * constructors and never changed afterwards.
 */
package app.models;

/**
 * A group: name, picture url and id. getGroupId is the id and getImage is the picture url.
 */
public class GroupItem {

    private String name;
    private String imageUrl;
    private String id;
    /**
     * Set only by the four-argument constructor; the three-argument form leaves it null.
     */
    private String type;

    public GroupItem(String name, String imageUrl, String id) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.id = id;
    }

    public GroupItem(String name, String imageUrl, String id, String type) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImage() {
        return imageUrl;
    }
}
