/*
 * Holds one tile on the services screen; every field is set once in a constructor and only read
 * after that.
 */
package app.models;

import android.graphics.drawable.Drawable;

/**
 * A tile on the services screen: its name, background and type, and an optional intent extra
 * (key and value) handed to the screen it opens.
 */
public class ServiceItem {

    private String name;
    private Drawable background;
    private String type;
    private String extraKey;
    private String extraValue;

    /**
     * Leaves extraKey and extraValue null, so getExtraKey and getExtraValue return null for tiles
     * made this way.
     */
    public ServiceItem(String name, Drawable background, String type) {
        this.name = name;
        this.background = background;
        this.type = type;
    }

    /**
     * Used when the opened screen needs one intent extra; the key and the value are kept as a
     * pair.
     */
    public ServiceItem(String name, Drawable background, String type, String extraKey, String extraValue) {
        this.name = name;
        this.background = background;
        this.type = type;
        this.extraKey = extraKey;
        this.extraValue = extraValue;
    }

    public String getName() {
        return name;
    }

    public Drawable getBackground() {
        return background;
    }

    public String getType() {
        return type;
    }

    public String getExtraKey() {
        return extraKey;
    }

    public String getExtraValue() {
        return extraValue;
    }
}
