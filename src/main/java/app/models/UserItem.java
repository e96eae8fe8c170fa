/*
 * Holds one user row. Each of the four constructors fills a different subset of fields and leaves
 * the rest null, so which getters return values depends on the list that built the item.
 */
package app.models;

import java.util.Date;

/**
 * A user in a list: name, picture url and user id, with the time of the like, share or follow
 * where there is one, the points on the top-users lists, and whether the signed-in user follows
 * them (null while unknown). getId is the user id.
 */
public class UserItem {

    private String name;
    private Long points;
    private String imageUrl;
    private String userId;
    private Date timestamp;
    private Boolean followed;

    /**
     * Sets only the user id and the time. name and imageUrl stay null for good, because no setter
     * exists for them.
     */
    public UserItem(String userId, Date timestamp) {
        this.userId = userId;
        this.timestamp = timestamp;
    }

    public UserItem(String name, String imageUrl, String userId) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.userId = userId;
    }

    /**
     * Like the three-argument form, plus the time of the like, share or follow.
     */
    public UserItem(String name, String imageUrl, String userId, Date timestamp) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.userId = userId;
        this.timestamp = timestamp;
    }

    /**
     * The only constructor that sets points and followed. points is a boxed Long and may be null.
     */
    public UserItem(String name, Long points, String imageUrl, String userId, Boolean followed) {
        this.name = name;
        this.points = points;
        this.imageUrl = imageUrl;
        this.userId = userId;
        this.followed = followed;
    }

    public String getId() {
        return userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns null, not false, when followed was never set; unboxing that null throws.
     */
    public Boolean isFollowed() {
        return followed;
    }

    public void setFollowed(Boolean followed) {
        this.followed = followed;
    }
}
