/*
 * Holds one blood-donor entry. The four values given to the constructor have only getters, while
 * the three display fields have setters so a list can fill them once the item exists.
 */
package app.models;

import java.util.Date;

/**
 * A blood donor: user id, location id, phone and the time of sign-up. Name, profile image and
 * location name are filled in later by the list.
 */
public class BloodDonationItem {

    private String userId;
    private String locationId;
    private String phone;
    /**
     * The Date passed in is stored as is, so a caller that later changes that Date object also
     * changes this item's time.
     */
    private Date timestamp;
    /**
     * name, profileImage and locationName are null until their setters run, so readers must handle
     * null.
     */
    private String name;
    private String profileImage;
    private String locationName;

    public BloodDonationItem(String userId, String locationId, String phone, Date timestamp) {
        this.userId = userId;
        this.locationId = locationId;
        this.phone = phone;
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getPhone() {
        return phone;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
