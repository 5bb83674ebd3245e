/*
 * Holds one shared user Preferences node, named by the lowercased qualified class name, which the
 * views read for stored settings.
 */
package com.ixnorel.dcw20.programmer.model;

import java.util.prefs.Preferences;

public class CfgSw {

    private static Preferences sPrefs;

    /**
     * Software configuration initialization.
     * @param args Application parameters.
     */
    public static void init(String[] args) {

        // If the node lookup throws, sPrefs stays null and getPreferences returns null.
        try {
            sPrefs = Preferences.userRoot().node(CfgSw.class.getName().toLowerCase());
        }
        catch (Exception ex) {
        }
    }

    public static Preferences getPreferences() {
        return sPrefs;
    }

}
