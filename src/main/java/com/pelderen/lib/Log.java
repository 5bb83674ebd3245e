/*
 * Prints log lines tagged with the calling method's class, name, line number and a timestamp. It
 * can also tee System.out and System.err into "out.txt" and "err.txt" under a directory. The stack
 * depth of the caller is found on the first printOut call and cached in sCallerIndex for all later
 * calls. The two file fields stay null until redirectPrintOutputs has run.
 */
package com.pelderen.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Log {
    /**
     * Gives day.month.year, then hours, minutes and seconds suffixed with literal h, m and s, plus
     * milliseconds.
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH'h'mm'm'ss.SSS's'");
    /**
     * One hundred spaces, used by buildMessage to push the caller tag to the next multiple of 100
     * columns.
     */
    private static final String PADDING = "                                                                                                    ";
    /**
     * A negative value means the caller's index has not been found yet; once set it never changes.
     */
    private static int sCallerIndex = -1;

    private static File sFileOut, sFileErr;

    /**
     * Tees output: every byte written goes to each stream in list order.
     */
    private static class LogPrintStream extends OutputStream {

        List<OutputStream> mStreams;

        public LogPrintStream(List<OutputStream> streams) {
            mStreams = streams;
        }

        @Override
        public void write(int b) throws IOException {
            for (OutputStream os : mStreams) {
                os.write(b);
            }
        }
    }
    
    /**
     * Helper function helping understand the origin of each log item
     */
    public static void printOut(String message) {
        if (sCallerIndex < 0) {
            StackTraceElement[] callers = Thread.currentThread().getStackTrace();
            for (int i = 0; i < callers.length; ++i) {
                if (callers[i].getMethodName().equalsIgnoreCase("printOut")) {
                    sCallerIndex = i + 1;
                    break;
                }
            }
        }
        // If no printOut frame was found, the message is printed without a tag.
        if (sCallerIndex < 0) {
            System.out.println(message);

        } else {
            System.out.println(buildMessage(Thread.currentThread().getStackTrace()[sCallerIndex], message));
        }
    }

    private static String buildMessage(StackTraceElement caller, String message) {
        // Pads to 100 minus the length mod 100. For example, a 30-character message gets 70 spaces
        // and its tag starts at column 100. A 100-character message gets the full 100 spaces and
        // its tag starts at column 200.
        return message
                + PADDING.substring(0, PADDING.length() - (message.length()) % PADDING.length())
                + "  [" + caller.getClassName() + "." + caller.getMethodName() + "() #" + caller.getLineNumber() + " " + DATE_FORMATTER.format(LocalDateTime.now()) + "]";
    }

    public static void redirectPrintOutputs(String rootDirectory) {

        sFileOut = new File(rootDirectory + "/" + "out.txt");
        sFileErr = new File(rootDirectory + "/" + "err.txt");

        // The parent is created from out.txt alone; err.txt shares that same directory.
        sFileOut.getParentFile().mkdirs();


        if (!sFileOut.exists()) {
            try {
                sFileOut.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!sFileErr.exists()) {
            try {
                sFileErr.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // These two lines go only to the original console, because the streams are swapped below.
        printOut("Redirected print output to " + sFileOut.getAbsolutePath());
        printOut("Redirected print error to " + sFileErr.getAbsolutePath());

        List<OutputStream> streamsOut = new ArrayList<OutputStream>();
        // The original stream stays first in the list, so the console keeps receiving output
        // alongside the file. FileOutputStream truncates the file, so each run starts it empty. If
        // opening the file fails, System.out is left as it was.
        streamsOut.add(System.out);
        try {
            streamsOut.add(new FileOutputStream(sFileOut));
            System.setOut(new PrintStream(new LogPrintStream(streamsOut)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<OutputStream> streamsErr = new ArrayList<OutputStream>();
        streamsErr.add(System.err);
        try {
            streamsErr.add(new FileOutputStream(sFileErr));
            System.setErr(new PrintStream(new LogPrintStream(streamsErr)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Date date = new Date();
        // Once redirected, this header reaches both the console and the file.
        System.out.println(date.toString() + "\r\n" + sFileOut.getAbsolutePath() + "\r\n---------------Application started------------------\r\n");
        System.err.println(date.toString() + "\r\n" + sFileErr.getAbsolutePath() + "\r\n---------------Application started------------------\r\n");
    }

    /**
     * Null until redirectPrintOutputs has been called.
     */
    public static File getFileOut() {
        return sFileOut;
    }

    public static File getFileErr() {
        return sFileErr;
    }
}
