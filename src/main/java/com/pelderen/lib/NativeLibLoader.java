/*
 * On Windows, copies a DLL bundled on the classpath, chosen by the JVM's architecture, to "lib"
 * under the temp directory and loads it with System.load. On Linux it only prints "linux". On any
 * other OS mLibPath stays null and nothing happens. All the work is done in the constructor.
 */
package com.pelderen.lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class NativeLibLoader {

    private final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
    private final String osArch = System.getProperty("os.arch").toLowerCase(Locale.US);
    private String mLibPath = null;
    private String mLibName = null;
    private String mLibExtention = null;

    public NativeLibLoader(String libName) {
        mLibName = libName;

        if (osName.toLowerCase().startsWith("windows")) {
            mLibExtention = ".dll";
            // Only the JVM's own architecture is checked, because a DLL loads only into a process
            // of matching bitness. "amd64" or "x86_64" selects x64; anything else selects x86.
            if (osArch.toLowerCase().startsWith("amd64") || osArch.toLowerCase().startsWith("x86_64")) {
                mLibPath = "/lib/windows/x64/" + mLibName + mLibExtention;
            } else {
                mLibPath = "/lib/windows/x86/" + mLibName + mLibExtention;
            }
        } else if (osName.toLowerCase().startsWith("linux")) {
            System.out.println("linux");
            return;
        }

        if (mLibPath != null) {

            InputStream in = getClass().getResourceAsStream(mLibPath);

            File fileOut = new File(new File(System.getProperty("java.io.tmpdir") + "/lib"), mLibName + mLibExtention);

            fileOut.getParentFile().mkdirs();

            try {
                OutputStream out = new FileOutputStream(fileOut);
                int n = 0;
                byte[] buffer = new byte[4 * 1024];
                while ((n = in.read(buffer, 0, buffer.length)) != -1) {

                    out.write(buffer, 0, n);
                }
                out.flush();
                out.close();
                in.close();

                // System.load needs an absolute path, hence getAbsolutePath.
                System.load(fileOut.getAbsolutePath());

            } catch (FileNotFoundException e) {
                // If the target cannot be opened for writing, it still tries to load whatever file
                // already exists at that path.
                System.load(fileOut.getAbsolutePath());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
