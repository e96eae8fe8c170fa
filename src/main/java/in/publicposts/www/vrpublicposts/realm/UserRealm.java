/*
 * Realm model for a user with an id, a name and a profile image. Both constructors clear all
 * three, the three-argument one then sets them, and a(), k() and n() return id, name and image. No
 * field is marked as a primary key.
 */
package in.publicposts.www.vrpublicposts.realm;

import io.realm.RealmObject;
import io.realm.in_publicposts_www_vrpublicposts_realm_UserRealmRealmProxyInterface;

@SuppressWarnings("WeakerAccess")

public class UserRealm extends RealmObject implements in_publicposts_www_vrpublicposts_realm_UserRealmRealmProxyInterface {

    private String userId;
    private String userName;
    private String profileImage;

    public UserRealm() {
        setUserId(null);
        setUserName(null);
        setProfileImage(null);
    }

    /**
     * Any argument given as null keeps that field null; ASearch passes only the id and nulls for
     * name and image.
     */
    @SuppressWarnings("ConstantConditions")
    public UserRealm(String userId, String userName, String profileImage) {
        setUserId(null);
        setUserName(null);
        setProfileImage(null);
        setUserId(userId);
        setUserName(userName);
        setProfileImage(profileImage);
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String k() {
        return userName;
    }

    @Override
    public String n() {
        return profileImage;
    }

    @Override
    public String a() {
        return userId;
    }
}
