/*
 * Holds a location as plain strings. No setter exists, so every field keeps what its constructor
 * gave it, and anything not passed stays null. Several getters return the same field, so a screen
 * can read a value under whatever name it expects; changing a field's source changes every alias
 * together.
 */
package app.models;

/**
 * A location: its id, name and type (assembly, city, ...), and the ids of the assembly,
 * parliament, city, state and country it lies in. The search lists fill only id, name, type and
 * city.
 *
 * The screens that load the user's location from PublicPostRealm pass that row's getters in this
 * constructor order, so each of these getters reads the place its PublicPostRealm getter fills:
 * getImage is the type, getDescription the city, getUpdatedBy the state. The same values are read
 * under other names too: getId and getUserId are the location id, getName the location name,
 * getType the type, getAssemblyId the assembly, getParliamentId the parliament, getCityId and
 * getDistrictId the city, getStateId the state and getCountryId the country. The assembly and city
 * names are not part of a location and stay null here; they are looked up by their ids.
 */
public class LocationItem {

    private String locationId;
    private String locationName;
    private String locationType;
    private String assembly;
    private String parliament;
    private String city;
    private String state;
    private String country;
    private String assemblyName;
    private String cityName;

    /**
     * Leaves every field null, so every getter returns null.
     */
    public LocationItem() {
    }

    /**
     * All four arguments are String, so the compiler cannot catch swapped arguments. city comes
     * last here, while in the eight-argument form it is sixth.
     */
    public LocationItem(String locationId, String locationName, String locationType, String city) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.locationType = locationType;
        this.city = city;
    }

    /**
     * The order is id, name, type, assembly, parliament, city, state, country. Neighbouring
     * arguments of the same type can be swapped without a compile error, and the swapped values
     * then come back through every alias of the wrong field.
     */
    public LocationItem(String locationId, String locationName, String locationType, String assembly,
                        String parliament, String city, String state, String country) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.locationType = locationType;
        this.assembly = assembly;
        this.parliament = parliament;
        this.city = city;
        this.state = state;
        this.country = country;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getId() {
        return locationId;
    }

    public String getUserId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getName() {
        return locationName;
    }

    public String getLocationType() {
        return locationType;
    }

    public String getType() {
        return locationType;
    }

    public String getImage() {
        return locationType;
    }

    public String getAssembly() {
        return assembly;
    }

    public String getAssemblyId() {
        return assembly;
    }

    public String getParliament() {
        return parliament;
    }

    public String getParliamentId() {
        return parliament;
    }

    public String getCity() {
        return city;
    }

    public String getCityId() {
        return city;
    }

    public String getDistrictId() {
        return city;
    }

    public String getDescription() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getStateId() {
        return state;
    }

    public String getUpdatedBy() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryId() {
        return country;
    }

    public String getAssemblyName() {
        return assemblyName;
    }

    public String getCityName() {
        return cityName;
    }
}
