/*
 * Bundles what a share chooser shows for one app, its label and icon, with the package name passed
 * in beside them; all three are set once in the constructor.
 */
package app.models;

import android.graphics.drawable.Drawable;

/**
 * An app offered in a share chooser: its label and its icon. getName is the label.
 */
public class ShareTarget {

    private String label;
    private Drawable icon;
    private String packageName;

    public ShareTarget(String label, Drawable icon, String packageName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
