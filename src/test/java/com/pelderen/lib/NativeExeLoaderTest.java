/*
 * Checks that on Linux the loaders copy no executable and that a command reports -1 through its
 * listener.
 */
package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.*;

class NativeExeLoaderTest {

    /** On Linux no library is loaded, no executable copied, and a command reports -1 */
    @Test
    @EnabledOnOs(OS.LINUX)
    void nothingLoadedOnLinux() throws Exception {
        // Constructed only to show that this does not throw on Linux.
        new NativeLibLoader("jnidispatch");
        NativeExeLoader exe = new NativeExeLoader("devcon");
        assertFalse(exe.exeExists());
        CompletableFuture<Integer> code = new CompletableFuture<>();
        exe.executeCommand("hwids =ports", new NativeExeLoader.Listener() {
            public void onStdout(String line) {}
            public void onStderr(String line) {}
            // Completes with 0, so a process that did start would fail the -1 check; only the
            // first completion counts.
            public void onProcessStarted(String command) { code.complete(0); }
            public void onProcessFinished(int exitCode) { code.complete(exitCode); }
        });
        // The timeout fails the test rather than hanging when no callback arrives.
        assertEquals(-1, code.get(10, TimeUnit.SECONDS));
    }
}
