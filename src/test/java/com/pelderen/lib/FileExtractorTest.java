/*
 * Tests FileExtractor copying the classpath folder, a folder, a single file and jar entries under
 * a prefix into target folders.
 */
package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.util.jar.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileExtractorTest {

    /** main copies the classpath folder com/ into <tmp>/test/ */
    @Test
    void mainCopiesClasses(@TempDir File tmp) {
        String old = System.getProperty("java.io.tmpdir");
        // main writes under java.io.tmpdir, so it is pointed at the temp folder and restored in
        // finally even if main throws.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try {
            FileExtractor.main(new String[0]);
        } finally {
            System.setProperty("java.io.tmpdir", old);
        }
        // The path shows the com/ prefix dropped: com/pelderen/lib/... arrives as
        // test/pelderen/lib/....
        assertTrue(new File(tmp, "test/pelderen/lib/FileExtractorTest.class").isFile());
    }

    /** A folder keeps its layout, a file keeps its name, jar entries lose the prefix */
    @Test
    void extractFolderFileAndJar(@TempDir File dir) throws Exception {
        File src = new File(dir, "src/a/b.txt");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), "data");
        FileExtractor.extractFiles(new File(dir, "src"), new File(dir, "folder"));
        FileExtractor.extractFiles(src, new File(dir, "file"));
        File jar = new File(dir, "x.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Only the first entry lies under lib/; each holds its own name as content, so the
            // check below shows which entry was copied.
            for (String name : new String[] {"lib/x/y.dll", "other/z.dll"}) {
                out.putNextEntry(new JarEntry(name));
                out.write(name.getBytes());
            }
        }
        try (JarFile jf = new JarFile(jar)) {
            FileExtractor.extractFiles(jf, "lib/", new File(dir, "jar"));
        }
        assertEquals("data", Files.readString(new File(dir, "folder/a/b.txt").toPath()));
        assertEquals("data", Files.readString(new File(dir, "file/b.txt").toPath()));
        assertEquals("lib/x/y.dll", Files.readString(new File(dir, "jar/x/y.dll").toPath()));
        // The entry outside the prefix is not extracted.
        assertFalse(new File(dir, "jar/other").exists());
    }
}
