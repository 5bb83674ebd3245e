package com.ixnorel.dcw20.tool.model;

import java.util.prefs.Preferences;

/**
 * Software configuration of the DCW20 tool. Arguments:
 * <br>-brand=NONE|IXNOREL|LUTZE  brand (product name and release file); IXNOREL by default
 * <br>-noupdate                  no update check at start
 */
public class CfgSw {

    public enum Brand {
        NONE("DCW20 Tool"),
        IXNOREL("Ixnorel DCW20 Tool"),
        LUTZE("Lutze CDCW20 Tool");

        private final String mProductName;

        Brand(String productName) {
            mProductName = productName;
        }
    }

    // Preferences key of the user's "check for update at start" setting (true when missing).
    private static final String PREF_CHECK_FOR_UPDATE = "check_for_update";

    private static Preferences sPrefs;
    private static Brand sBrand = Brand.IXNOREL;
    private static boolean sInhibitCheckForUpdate;

    /**
     * Software configuration initialization.
     * @param args Application parameters.
     * @throws IllegalArgumentException for an unknown argument or brand.
     */
    public static void init(String[] args) {

        for (String arg : args) {
            if (arg.startsWith("-brand=")) {
                sBrand = Brand.valueOf(arg.substring(7).toUpperCase());
            }
            else if (arg.equals("-noupdate")) {
                sInhibitCheckForUpdate = true;
            }
            else {
                throw new IllegalArgumentException("Unknown argument: "+arg+" (use -brand=NONE|IXNOREL|LUTZE, -noupdate)");
            }
        }

        try {
            // If this fails, sPrefs stays null and getPreferences() returns null to every caller.
            sPrefs = Preferences.userRoot().node(CfgSw.class.getName().toLowerCase());
        }
        catch (Exception ex) {
        }
    }

    public static Brand getBrand() {
        return sBrand;
    }

    public static String getProductName() {
        return sBrand.mProductName;
    }

    public static boolean isCheckForUpdate() {
        return sPrefs == null || sPrefs.getBoolean(PREF_CHECK_FOR_UPDATE, true);
    }

    public static boolean isInhibitCheckForUpdate() {
        return sInhibitCheckForUpdate;
    }

    public static Preferences getPreferences() {
        return sPrefs;
    }

}
