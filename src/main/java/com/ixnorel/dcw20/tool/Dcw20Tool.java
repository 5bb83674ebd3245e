/*
 * Entry point of the main DCW20 tool. Before the constructor runs, main loads configuration from
 * the arguments, fixes the locale to en-US, shows a splash and sets the look and feel. The
 * constructor may first run a release check chosen by brand, and if that check returns true it
 * ends without building the main window. Otherwise it opens an exit-on-close frame with the tool
 * view over a Modbus controller on a JSSC serial port.
 */
package com.ixnorel.dcw20.tool;

import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.dcw20.tool.view.ViewDcw20Tool;
import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.ixnorel.lib.common.Version;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.view.SplashScreenRender;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.updater.Updater;

import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Dcw20Tool {

    private Dcw20Tool(Version swVersion) {
        JFrame frame;

        // The check runs only when it is not inhibited and is enabled. A brand with no release
        // file name leaves the string empty and skips the check.
        if (!CfgSw.isInhibitCheckForUpdate() && CfgSw.isCheckForUpdate()) {
            String releaseFileName = "";
            switch(CfgSw.getBrand()) {
                case NONE:
                    // No release file of its own: no update check.
                    releaseFileName = "";
                    break;
                case IXNOREL:
                    releaseFileName = "POWERMASTER-DCW20.xml";
                    break;
                case LUTZE:
                    releaseFileName = "POWERMASTER-CDCW20-LUTZE.xml";
                    break;
                default:
                    break;
            }
            if (releaseFileName.length() > 0) {
                // A true result ends the constructor here, so no frame is created.
                if (Updater.checkForUpdate(releaseFileName, swVersion)) {
                    // trying to update
                    return;
                }
            }
        }

        frame = new JFrame();
        // The title uses the sub-version form only when getVersionSub is non-zero, and the plain
        // version string otherwise.
        frame.setTitle(CfgSw.getProductName()+" "+(swVersion.getVersionSub() != 0 ? swVersion.toStringSub() : swVersion.toString()));
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/lib/resources/images/icon-pm-app.png")));
        frame.add(new ViewDcw20Tool(new ModbusCtrl(new SerialPortJssc())));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * CfgSw.init must run before the splash and the constructor, because both read the product
     * name and the constructor also reads the brand and update settings.
     */
    public static void main(String[] args) {
        Locale locale;
        Version softwareVersion = new Version(2, 12, 0);// major, minor, revision


        System.out.println(System.getProperty("java.version"));

        //Initialize software configuration.
        CfgSw.init(args);

        //If no locale associated with user, "en-US" is selected by default.
        locale = new Locale("en", "US");
        Locale.setDefault(locale);
        JOptionPane.setDefaultLocale(locale);

        // show splash
        new SplashScreenRender(CfgSw.getProductName(),softwareVersion);

        IxnorelLookAndFeel.setAsCurrent();

        new Dcw20Tool(softwareVersion);
    }

}
