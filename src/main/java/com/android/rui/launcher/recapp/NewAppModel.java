/*
 * Holds one recommended app's fields as package-private data; only the package name and icon URL
 * have getters.
 */
package com.android.rui.launcher.recapp;

/**
 * A recommended app as the recommendation server describes it.
 */
public class NewAppModel {
    String packageName;
    String className;
    String title;
    String iconUrl;
    String category;
    int version;
    int marketType;

    public String getPackageName() {
        return packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
