/*
 * Realm model keyed by its id field, stored as the primary-key column "userid", so stored rows are
 * unique per id. Fields are filled through setters and read through the one-letter proxy-interface
 * methods, which the named getters call. The same stored fields are read under two sets of names:
 * post getters such as getLink and getPostId, and location getters such as getLocationId and
 * getAssembly, which return identical values. Both constructors reset the post fields to null and
 * isPublic to false; assemblyName, cityName and active are left out of that reset.
 */
package in.publicposts.www.vrpublicposts.realm;

import io.realm.RealmObject;
import io.realm.in_publicposts_www_vrpublicposts_realm_PublicPostRealmRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.util.Date;

/**
 * Each public getter below only forwards to one of the interface methods, so a getter and its
 * interface method always agree.
 */
@SuppressWarnings("WeakerAccess")
public class PublicPostRealm extends RealmObject implements in_publicposts_www_vrpublicposts_realm_PublicPostRealmRealmProxyInterface {

    // One row per user, found by "userid"; a new location replaces the row.
    @PrimaryKey
    @RealmField("userid")
    private String id;
    /**
     * name has no named getter; only D() reads it.
     */
    private String name;
    private String type;
    private String link;
    private String status;
    private String image;
    private String postId;
    private String title;
    private String author;
    private String createdBy;
    private String description;
    private String updatedBy;
    private String category;
    private String keywords;
    private String extra;
    private Date createdDate;
    private Date updatedDate;
    /**
     * Counts are boxed Integers and may be null; the no-argument constructor leaves them null, not
     * zero.
     */
    private Integer likes;
    private Integer comments;
    private Integer shares;
    private Boolean isPublic;
    /**
     * No setter or constructor assigns active, so on a new object q() returns null.
     */
    private Boolean active;
    // Location names looked up after the location is saved.
    private String assemblyName;
    private String cityName;

    /**
     * Realm needs this public no-argument constructor; it clears every field it touches and sets
     * isPublic to false.
     */
    public PublicPostRealm() {
        setId(null);
        setName(null);
        setType(null);
        setPostId(null);
        setCreatedBy(null);
        setDescription(null);
        setUpdatedBy(null);
        setCategory(null);
        setCreatedDate(null);
        setKeywords(null);
        setUpdatedDate(null);
        setExtra(null);
        setLikes(null);
        setComments(null);
        setShares(null);
        setImage(null);
        setLink(null);
        setStatus(null);
        setIsPublic(false);
        setTitle(null);
        setAuthor(null);
    }

    /**
     * The eighteen arguments are applied after the reset, so an argument passed as null leaves
     * that field null. Title, author, isPublic, active and the two name fields are not parameters
     * and end up as null, null, false, null, null and null.
     */
    @SuppressWarnings("ConstantConditions")
    public PublicPostRealm(String id, String name, String type, String link, String status, String image, String postId, String createdBy, String description, String updatedBy, String category, Date createdDate, String keywords, Date updatedDate, String extra, Integer likes, Integer comments, Integer shares) {
        setId(null);
        setName(null);
        setType(null);
        setPostId(null);
        setCreatedBy(null);
        setDescription(null);
        setUpdatedBy(null);
        setCategory(null);
        setCreatedDate(null);
        setKeywords(null);
        setUpdatedDate(null);
        setExtra(null);
        setLikes(null);
        setComments(null);
        setShares(null);
        setImage(null);
        setLink(null);
        setStatus(null);
        setIsPublic(false);
        setTitle(null);
        setAuthor(null);
        setId(id);
        setName(name);
        setType(type);
        setLink(link);
        setStatus(status);
        setImage(image);
        setPostId(postId);
        setCreatedBy(createdBy);
        setDescription(description);
        setUpdatedBy(updatedBy);
        setCategory(category);
        setCreatedDate(createdDate);
        setKeywords(keywords);
        setUpdatedDate(updatedDate);
        setExtra(extra);
        setLikes(likes);
        setComments(comments);
        setShares(shares);
    }


    /**
     * Reads postId through p(); getAssembly returns this same value.
     */
    public String getPostId() {
        return p();
    }
    public String getTitle() {
        return A();
    }
    public String getDescription() {
        return y();
    }
    public String getAuthor() {
        return C();
    }
    public String getCategory() {
        return h();
    }
    public String getImage() {
        return r();
    }
    /**
     * Returns link through x(), the same value getLocationId returns, so setLink also changes the
     * location id.
     */
    public String getLink() {
        return x();
    }
    /**
     * getStatus and getLocationName both read status through G().
     */
    public String getStatus() {
        return G();
    }
    public String getCreatedBy() {
        return t();
    }
    public String getUpdatedBy() {
        return E();
    }
    public void setPostId(String postId) {
        this.postId = postId;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    public void setLink(String link) {
        this.link = link;
    }
    public void setStatus(String status) {
        this.status = status;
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

    public void setExtra(String extra) {
        this.extra = extra;
    }
    public void setLikes(Integer likes) {
        this.likes = likes;
    }
    public void setComments(Integer comments) {
        this.comments = comments;
    }
    public void setShares(Integer shares) {
        this.shares = shares;
    }

    public void setType(String type) {
        this.type = type;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }
    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    @Override
    public String p() {
        return postId;
    }

    @Override
    public String A() {
        return title;
    }

    @Override
    public String y() {
        return description;
    }

    @Override
    public String C() {
        return author;
    }

    @Override
    public String D() {
        return name;
    }

    @Override
    public String h() {
        return category;
    }

    @Override
    public String x() {
        return link;
    }

    @Override
    public String G() {
        return status;
    }

    @Override
    public String t() {
        return createdBy;
    }

    @Override
    public String E() {
        return updatedBy;
    }

    @Override
    public String r() {
        return image;
    }
    /**
     * setTitleValue and setAuthorValue only forward to setTitle and setAuthor, the two fields the
     * constructors never fill.
     */
    public void setTitleValue(String title) {
        setTitle(title);
    }
    public void setAuthorValue(String author) {
        setAuthor(author);
    }
    /**
     * a() returns id, the primary-key column "userid".
     */
    @Override
    public String a() {
        return id;
    }

    @Override
    public String b() {
        return type;
    }

    @Override
    public Integer d() {
        return likes;
    }

    @Override
    public Integer c() {
        return comments;
    }
    @Override
    public Integer e() {
        return shares;
    }

    @Override
    public String j() {
        return extra;
    }
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
    /**
     * z() returns updatedDate and i() returns createdDate; both may be null since the constructors
     * clear them and the full one passes on whatever it is given.
     */
    @Override
    public Date z() {
        return updatedDate;
    }

    @Override
    public Date i() {
        return createdDate;
    }

    @Override
    public Boolean o() {
        return isPublic;
    }

    @Override
    public Boolean q() {
        return active;
    }

    @Override
    public String u() {
        return keywords;
    }


    /**
     * SelectLocationAdapter stores a location in the fields above: link is the location id, status
     * its name, image its type, postId the assembly, createdBy the parliament, description the
     * city, updatedBy the state and category the country.
     */
    public String getLocationId() {
        return x();
    }
    public String getLocationName() {
        return G();
    }
    /**
     * getLocationType reads image through r(), so it and getImage share one field; likewise
     * getCity with getDescription, getState with getUpdatedBy and getCountry with getCategory.
     */
    public String getLocationType() {
        return r();
    }
    public String getAssembly() {
        return p();
    }
    public String getParliament() {
        return t();
    }
    public String getCity() {
        return y();
    }
    public String getState() {
        return E();
    }
    public String getCountry() {
        return h();
    }
    /**
     * assemblyName and cityName sit outside the location fields and outside the constructors, so
     * they are null until setAssemblyName and setCityName are called; as plain fields they are
     * stored as columns like the rest.
     */
    public String getAssemblyName() {
        return assemblyName;
    }
    public void setAssemblyName(String assemblyName) {
        this.assemblyName = assemblyName;
    }
    public String getCityName() {
        return cityName;
    }
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
