/*
 * Locates a Windows executable bundled on the classpath, chosen by 32- or 64-bit Windows, and
 * copies it to "exe" under the temp directory. executeCommand then runs it asynchronously and
 * reports through a Listener. The constructor does the extraction and sets mFileOut;
 * executeCommand and exeExists depend only on whether mFileOut is non-null. Each run uses three
 * threads: one starts the process, one reads stdout and then reports the exit code, and one reads
 * stderr. A result of -1 stands for no executable, a failed start or an interrupted wait.
 */
package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;
import java.util.StringTokenizer;

public class NativeExeLoader {

    /**
     * Lower-casing with Locale.US keeps the startsWith checks independent of the default locale.
     */
    private final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
    private final String osArch = System.getProperty("os.arch").toLowerCase(Locale.US);
    private String mExePath = null;
    private String mExeName = null;
    private String mExeExtention = null;
    private Runtime mRuntime;
    private File mFileOut;

    public NativeExeLoader(String exeName) {
        mExeName = exeName;
        mRuntime = Runtime.getRuntime();

        if (osName.toLowerCase().startsWith("windows")) {
            // A 32-bit process under WOW64 sees "x86" here, while PROCESSOR_ARCHITEW6432 holds the
            // native architecture.
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

            // Here && binds before ||, and both bind before ?:. A 32-bit JVM on 64-bit Windows,
            // with arch "x86" and wow64Arch "AMD64", therefore gives "64".
            String realArch = arch.endsWith("64")
                    || wow64Arch != null && wow64Arch.endsWith("64")
                    ? "64" : "32";
            mExeExtention = ".exe";


            // The x64 executable is chosen if either the JVM or Windows itself is 64-bit, since it
            // runs as a separate process.
            if (osArch.contains("64") || realArch.contains("64")) {
                mExePath = "/lib/windows/x64/" + mExeName + mExeExtention;
            } else {
                mExePath = "/lib/windows/x86/" + mExeName + mExeExtention;
            }
        } else if (osName.toLowerCase().startsWith("linux")) {
            System.out.println("linux");
            return;
        }

        if (mExePath != null) {

            InputStream in = getClass().getResourceAsStream(mExePath);
            // An executable not bundled for this architecture leaves mFileOut null, as on Linux.
            if (in == null) return;

            // Uses a fixed file name, so each construction overwrites the same copy.
            mFileOut = new File(new File(System.getProperty("java.io.tmpdir") + "/exe"), mExeName + mExeExtention);

            mFileOut.getParentFile().mkdirs();

            try {
                // mFileOut is already set at this point, so an exception below leaves
                // executeCommand pointing at whatever file exists at that path.
                OutputStream out = new FileOutputStream(mFileOut);
                int n = 0;
                byte[] buffer = new byte[4 * 1024];
                while ((n = in.read(buffer, 0, buffer.length)) != -1) {

                    out.write(buffer, 0, n);
                }
                out.flush();
                out.close();
                in.close();

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once; all the work happens on the thread named "Process".
     */
    public void executeCommand(final String parameters, final Listener listener) {
        new Thread(new Runnable() {
            public void run() {
                if(mFileOut == null) {
                    if (listener != null) {
                        listener.onProcessFinished(-1);
                    }
                    return;
                }

                try {
                    // The executable's path is one argument, spaces and all; the parameters are
                    // split on whitespace with no quoting, so every space in them starts a new one.
                    String execCmd = mFileOut.getAbsolutePath() + " " + parameters;
                    // For example, parameters "-i a.txt -o b" give [path, "-i", "a.txt", "-o",
                    // "b"]. Empty parameters give just the path.
                    StringTokenizer tokens = new StringTokenizer(parameters);
                    String[] cmdArray = new String[tokens.countTokens() + 1];
                    cmdArray[0] = mFileOut.getAbsolutePath();
                    for (int i = 1; i < cmdArray.length; i++) {
                        cmdArray[i] = tokens.nextToken();
                    }
                    if( listener != null) {
                        // execCmd is only reported to the listener; the process is started from
                        // cmdArray.
                        listener.onProcessStarted(execCmd);
                    }

                    // A null environment makes the child inherit this process's environment.
                    final Process process = mRuntime.exec(cmdArray, null);

                    // Draining stdout and stderr on separate threads keeps the child from blocking
                    // on a full pipe.
                    new Thread(new Runnable() {
                        public void run() {
                            InputStream stdout = process.getInputStream();
                            BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));
                            try {
                                String line;

                                while ((line = readerOut.readLine()) != null) {
                                    if (listener != null) {
                                        listener.onStdout(line);
                                    }
                                }
                            } catch (IOException e) {}

                            try {
                                // The exit code is reported only after stdout closes. Stderr lines
                                // may still arrive after onProcessFinished.
                                int result = process.waitFor();
                                if (listener != null) {
                                    listener.onProcessFinished(result);
                                }
                            } catch (InterruptedException e) {
                                if (listener != null) {
                                    listener.onProcessFinished(-1);
                                }
                            }
                        }
                    }, "Get stdout").start();
                    new Thread(new Runnable() {
                        public void run() {
                            InputStream stderr = process.getErrorStream();
                            BufferedReader readerErr = new BufferedReader(new InputStreamReader(stderr));
                            try {
                                String line;
                                while ((line = readerErr.readLine()) != null) {
                                    if (listener != null) {
                                        listener.onStderr(line);
                                    }
                                }
                            } catch (IOException e) {
                            }
                        }
                    }, "Get stderr").start();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onProcessFinished(-1);
                    }
                }
            }
        }, "Process").start();
    }

    /**
     * True once the constructor found the bundled resource and set the target file; this does not
     * check the file on disk.
     */
    public boolean exeExists() {
        if(mFileOut != null) {
            return true;
        }
        return false;
    }

    /**
     * Callbacks are invoked on worker threads, not on the thread that called executeCommand.
     */
    public interface Listener {
        public void onStdout(String line);
        public void onStderr(String line);
        public void onProcessStarted(String command);
        public void onProcessFinished(int exitCode);
    }

}
