package com.pelderen.lib;

import java.awt.Component;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File dialogs filtered on one extension. The folder of the last chosen file is kept in pref
 * under prefKey (when pref is not null) and the next dialog opens there.
 */
public class DlgFileChooser {

    /**
     * @return the chosen file, or null when cancelled.
     */
    public static File openFile(Component parent, Preferences pref, String prefKey, String description, String extension) {
        JFileChooser chooser = create(pref, prefKey, description, extension);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        return chosen(chooser, pref, prefKey);
    }

    /**
     * @return the chosen file with the extension added when it was missing, or null when cancelled.
     */
    public static File saveFile(Component parent, Preferences pref, String prefKey, String description, String extension) {
        JFileChooser chooser = create(pref, prefKey, description, extension);
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        File file = chosen(chooser, pref, prefKey);
        if (!file.getName().toLowerCase().endsWith("."+extension.toLowerCase())) {
            file = new File(file.getPath()+"."+extension);
        }
        return file;
    }

    private static JFileChooser create(Preferences pref, String prefKey, String description, String extension) {
        JFileChooser chooser = new JFileChooser(pref != null ? pref.get(prefKey, null) : null);
        chooser.setFileFilter(new FileNameExtensionFilter(description+" (*."+extension+")", extension));
        return chooser;
    }

    private static File chosen(JFileChooser chooser, Preferences pref, String prefKey) {
        File file = chooser.getSelectedFile();
        if (pref != null && file.getParent() != null) {
            pref.put(prefKey, file.getParent());
        }
        return file;
    }
}
