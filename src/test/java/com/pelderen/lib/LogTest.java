/*
 * Tests Log's tagged console line and the copying of both standard streams into files, with
 * System.out swapped for a buffer.
 */
package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

    /** printOut tags the line with its caller; redirectPrintOutputs copies stdout and stderr into files */
    @Test
    void printOutAndRedirect(@TempDir File dir) throws Exception {
        // Both are restored in finally, since redirectPrintOutputs replaces them.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(console, true));
            Log.printOut("hello");
            Log.redirectPrintOutputs(dir.getPath());
            System.out.println("to out");
            System.err.println("to err");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Here "hello" plus 95 spaces fills 100 columns, followed by two spaces and the caller
        // tag.
        assertTrue(console.toString().startsWith("hello" + " ".repeat(95) + "  [com.pelderen.lib.LogTest.printOutAndRedirect() #"));
        assertTrue(console.toString().contains("to out"));
        assertTrue(Files.readString(new File(dir, "out.txt").toPath()).contains("to out"));
        assertTrue(Files.readString(new File(dir, "err.txt").toPath()).contains("to err"));
    }
}
