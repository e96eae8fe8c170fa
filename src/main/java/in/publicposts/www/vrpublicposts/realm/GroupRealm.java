/*
 * Realm model that keeps one row of ten renamed columns plus ownerId, createdBy and createdDate.
 * Each Java field with @RealmField is stored under the column name given there, so title is the
 * "postid" column and verified is the "seen" column. Values go in through plain setters and come
 * back through the single-letter methods of the generated proxy interface, which the named getters
 * such as getGroupId and getPostId call. Both constructors first reset every field to null, with
 * verified set to false.
 */
package in.publicposts.www.vrpublicposts.realm;

import io.realm.RealmObject;
import io.realm.in_publicposts_www_vrpublicposts_realm_GroupRealmRealmProxyInterface;
import io.realm.annotations.RealmField;

import java.util.Date;

public class GroupRealm extends RealmObject implements in_publicposts_www_vrpublicposts_realm_GroupRealmRealmProxyInterface {

    // HomeFragment stores a ranked post here, through the 10-argument constructor, and queries
    // these fields by the names below.
    @RealmField("userid")
    private String image;
    @RealmField("postid")
    private String title;
    /**
     * ownerId, createdBy and createdDate keep their own names as columns. No constructor here
     * gives ownerId or createdDate a value, so they stay null until their setters are called.
     */
    private String ownerId;
    @RealmField("day")
    private Long members;
    @RealmField("timeType")
    private String category;
    private String createdBy;
    @RealmField("value")
    private String updatedBy;
    private Date createdDate;
    @RealmField("points")
    private Long groupId;
    @RealmField("timeValue")
    private Long postsCount;
    /**
     * Boolean rather than boolean, so the column holds null if setVerified(null) is called; the
     * constructors start it at false.
     */
    @RealmField("seen")
    private Boolean verified;
    @RealmField("login_time")
    private Long membersCount;
    @RealmField("location_id")
    private String description;

    /**
     * Realm builds objects itself through this public no-argument constructor; it leaves every
     * field null except verified.
     */
    public GroupRealm() {
        setTitle(null);
        setImage(null);
        setDescription(null);
        setOwnerId(null);
        setMembers(null);
        setGroupId(null);
        setVerified(false);
        setPostsCount(null);
        setCategory(null);
        setCreatedBy(null);
        setUpdatedBy(null);
        setCreatedDate(null);
        setMembersCount(null);
    }

    /**
     * Arguments are applied after the reset, in an order unlike the field order: new
     * GroupRealm("u", "loc", "p", ...) gives image "u", description "loc" and title "p". ownerId
     * and createdDate stay null and verified stays false.
     */
    @SuppressWarnings("ConstantConditions")
    public GroupRealm(String image, String description, String title, Long members, Long groupId, Long postsCount, String category, String createdBy, String updatedBy, Long membersCount) {
        setTitle(null);
        setImage(null);
        setDescription(null);
        setOwnerId(null);
        setMembers(null);
        setGroupId(null);
        setVerified(false);
        setPostsCount(null);
        setCategory(null);
        setCreatedBy(null);
        setUpdatedBy(null);
        setCreatedDate(null);
        setMembersCount(null);
        setImage(image);
        setDescription(description);
        setTitle(title);
        setMembers(members);
        setGroupId(groupId);
        setPostsCount(postsCount);
        setCategory(category);
        setCreatedBy(createdBy);
        setUpdatedBy(updatedBy);
        setMembersCount(membersCount);
    }


    /**
     * Reads through l(), which returns groupId, the "points" column.
     */
    public Long getGroupId() {
        return l();
    }

    /**
     * Reads through F(), the title field, which getPostId returns as well.
     */
    public String getTitle() {
        return F();
    }
    public void setMembers(Long members) {
        this.members = members;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setMembersCount(Long membersCount) {
        this.membersCount = membersCount;
    }
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setVerified(Boolean verified) {
        this.verified = verified;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public void setPostsCount(Long postsCount) {
        this.postsCount = postsCount;
    }
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
    public void setImage(String image) {
        this.image = image;
    }
    /**
     * On an object built with new, each of these overrides returns its backing field directly.
     */
    @Override
    public Long s() {
        return members;
    }

    @Override
    public String f() {
        return category;
    }

    @Override
    public String I() {
        return description;
    }

    @Override
    public Long H() {
        return membersCount;
    }

    @Override
    public Long l() {
        return groupId;
    }

    @Override
    public Long g() {
        return postsCount;
    }

    @Override
    public Date m() {
        return createdDate;
    }

    @Override
    public String w() {
        return ownerId;
    }

    @Override
    public String K() {
        return createdBy;
    }

    @Override
    public String J() {
        return updatedBy;
    }

    @Override
    public String a() {
        return image;
    }

    @Override
    public String F() {
        return title;
    }

    @Override
    public Boolean B() {
        return verified;
    }
    /**
     * Same effect as setVerified; setSeen below writes the same field.
     */
    public void setVerifiedValue(Boolean verified) {
        setVerified(verified);
    }
    /**
     * The post id is kept in title, and seen in verified.
     */
    public String getPostId() {
        return F();
    }
    /**
     * The primitive parameter is boxed, so this path stores true or false but never null.
     */
    public void setSeen(boolean seen) {
        setVerified(seen);
    }
}
