/*
 * Starts the standalone programmer window. main sets up preferences, the default locale and the
 * look and feel. The constructor then builds an exit-on-close frame that holds a programmer view
 * for the DCW20 device, wired to a Modbus controller over a JSSC serial port.
 */
package com.ixnorel.dcw20.programmer;

import com.ixnorel.dcw20.programmer.model.CfgSw;
import com.ixnorel.dcw20.programmer.view.ViewProgrammer;
import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.Version;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MainProgrammer {

    private MainProgrammer(Version swVersion) {
        JFrame frame;

        frame = new JFrame();
        frame.setTitle("Programmer "+swVersion);
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/lib/resources/images/icon-test-app.png")));
        frame.add(new ViewProgrammer(new ModbusCtrl(new SerialPortJssc()), IxnorelTypes.Device.DCW20));
        // pack sizes the frame from the view's preferred size, so the centring call below works on
        // the final size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

   public static void main(String[] args) {
       Locale locale;
       Version softwareVersion = new Version(0, 1);// major, minor

       //Initialize software configuration.
       CfgSw.init(args);

       //If no locale associated with user, "en-US" is selected by default.
       locale = new Locale("en", "US");
       // Set before any dialog or window is created, so both the JVM default and option-pane text
       // use en-US.
       Locale.setDefault(locale);
       JOptionPane.setDefaultLocale(locale);

       IxnorelLookAndFeel.setAsCurrent();

        new MainProgrammer(softwareVersion);
   }

}
