/*
 * Carries one post, or a bare user, for the lists. The two fourteen-argument constructors differ
 * only in the type of the time: the Firestore Timestamp form converts it to a Date and delegates,
 * so every post stores a Date. The three- and four-argument forms fill only user fields (plus the
 * image url in one case) and leave the rest null. Of the fields read from the document, only desc
 * and shares have setters; the author, group and location names, the picture and the like and
 * follow states are set afterwards.
 */
package app.models;

import com.google.firebase.Timestamp;

import java.util.Date;

/**
 * A post as the lists show it: the fields read from its "posts" document, and the author, group
 * and location names and the like and follow states that the lists fill in later (null while not
 * yet known). The member lists use it for a user alone (picture, user id and name).
 *
 * The screens read the same field under several names: the image is getImageUrl, getImage,
 * getDownloadUrl and getBigUrl; its thumbnail getThumbnailUrl, getThumbnail, getLowDownloadUrl and
 * getSmallUrl; the time getTimestamp, getDate and getCreatedDate; the author name getUserName,
 * getUsername, getName and getHandle; the author picture getProfilePicture, getProfileImage,
 * getUserPictureUrl and getProfilePic; the topic getTopic and getTopicName; the counts
 * getLikeCount/getLikes, getShareCount/getShares and getViewCount/getViews.
 */
public class Post {

    private String bigUrl;
    private String smallUrl;
    private String desc;
    private String postId;
    private String userId;
    private String groupId;
    private String type;
    /**
     * views, likes and shares are boxed Longs and may be null, for example on the user-only forms;
     * unboxing one without a check throws NullPointerException.
     */
    private Long views;
    private Long likes;
    private Long shares;
    private Date timestamp;
    private String topic;
    private String locationId;
    private String topicId;

    private String userName;
    private String profilePicture;
    private String groupName;
    private String locationName;
    /**
     * Boolean so that null can mean not yet known; using either one directly in an if or with !
     * unboxes it and throws on null.
     */
    private Boolean liked;
    private Boolean following;

    /**
     * Ten of the fourteen arguments are Strings, so a swapped pair still compiles. The order is
     * bigUrl, smallUrl, desc, postId, userId, groupId, type, then views, likes and shares, the
     * time, topic, locationId and topicId.
     */
    public Post(String bigUrl, String smallUrl, String desc, String postId, String userId, String groupId,
                String type, Long views, Long likes, Long shares, Date timestamp, String topic,
                String locationId, String topicId) {
        this.bigUrl = bigUrl;
        this.smallUrl = smallUrl;
        this.desc = desc;
        this.postId = postId;
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
        this.views = views;
        this.likes = likes;
        this.shares = shares;
        this.timestamp = timestamp;
        this.topic = topic;
        this.locationId = locationId;
        this.topicId = topicId;
    }

    public Post(String bigUrl, String smallUrl, String desc, String postId, String userId, String groupId,
                String type, Long views, Long likes, Long shares, Timestamp timestamp, String topic,
                String locationId, String topicId) {
        // A null Timestamp gives a null Date instead of throwing, so a document without a time
        // still yields a Post whose getTimestamp() is null.
        this(bigUrl, smallUrl, desc, postId, userId, groupId, type, views, likes, shares,
                timestamp == null ? null : timestamp.toDate(), topic, locationId, topicId);
    }

    /**
     * User-only form, taking the picture first, then the user id, then the name; every post field
     * stays null.
     */
    public Post(String profilePicture, String userId, String userName) {
        this.profilePicture = profilePicture;
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * Image url plus user fields. Unlike the three-argument form, the picture comes last, after
     * the name, and both forms take Strings only, so a mix-up compiles.
     */
    public Post(String bigUrl, String userId, String userName, String profilePicture) {
        this.bigUrl = bigUrl;
        this.userId = userId;
        this.userName = userName;
        this.profilePicture = profilePicture;
    }

    public String getPostId() {
        return postId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUid() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getTopic() {
        return topic;
    }

    public String getTopicName() {
        return topic;
    }

    public String getDescription() {
        return desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Both getDesc and getDescription read the field this sets.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageUrl() {
        return bigUrl;
    }

    public String getImage() {
        return bigUrl;
    }

    public String getDownloadUrl() {
        return bigUrl;
    }

    public String getBigUrl() {
        return bigUrl;
    }

    public String getThumbnailUrl() {
        return smallUrl;
    }

    public String getThumbnail() {
        return smallUrl;
    }

    public String getLowDownloadUrl() {
        return smallUrl;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Date getDate() {
        return timestamp;
    }

    public Date getCreatedDate() {
        return timestamp;
    }

    public Long getViewCount() {
        return views;
    }

    public Long getViews() {
        return views;
    }

    public Long getLikeCount() {
        return likes;
    }

    public Long getLikes() {
        return likes;
    }

    public Long getShareCount() {
        return shares;
    }

    public Long getShares() {
        return shares;
    }

    /**
     * setShareCount and setShares write the same field; storing 5 after a share on a post that had
     * 4 makes every share getter return 5.
     */
    public void setShareCount(Long shares) {
        this.shares = shares;
    }

    public void setShares(Long shares) {
        this.shares = shares;
    }

    public String getUserName() {
        return userName;
    }

    public String getUsername() {
        return userName;
    }

    public String getName() {
        return userName;
    }

    public String getHandle() {
        return userName;
    }

    /**
     * All three name setters write userName, so whichever one is called last wins, and all four
     * name getters return that value.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUsername(String userName) {
        this.userName = userName;
    }

    public void setName(String userName) {
        this.userName = userName;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getProfileImage() {
        return profilePicture;
    }

    public String getUserPictureUrl() {
        return profilePicture;
    }

    public String getProfilePic() {
        return profilePicture;
    }

    /**
     * The four picture setters write the same field, just as the four picture getters read it.
     */
    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setProfileImage(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setUserPictureUrl(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setProfilePic(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * getLiked and isLiked return the same Boolean, which stays null until setLiked runs.
     */
    public Boolean getLiked() {
        return liked;
    }

    public Boolean isLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public Boolean getFollowing() {
        return following;
    }

    public Boolean isFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }
}
