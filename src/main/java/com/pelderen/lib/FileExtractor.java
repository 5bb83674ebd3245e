/*
 * Copies either a filesystem file or directory tree, or the jar entries under a name prefix, into
 * a target directory. Directories are walked breadth-first, with a list used as a queue. Every
 * regular file is handed as an open stream to extractFile, which creates the parent directories,
 * copies the bytes and closes both streams. Failures are only printed, so callers get no signal of
 * a partial copy. main copies the classpath resource directory "com/" into "test" under the temp
 * directory.
 */
package com.pelderen.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileExtractor {

    /**
     * Extracts a file, or a directory of files, into a target directory.
     * <br>Usage Example:
     * extractFiles(new File(Main.class.getClassLoader().getResource("META-INF/SampleFolderStructure").getFile()), new File(System.getProperty("java.io.tmpdir")+"/fromjar"));
     * @param src File or directory to be extracted
     * @param dst Target directory of the files to be extracted into.
     */
    public static void extractFiles(File src, File dst) {
         if(src.isDirectory()) {
             List<File> folders = new ArrayList<>();
             // Skips the source path and its separator, so each entry's path becomes relative. For
             // example, with src "/a/b" the index is 5, and "/a/b/c/d.txt" maps to "c/d.txt" under
             // dst.
             final int relativePathBeginIndex = src.getAbsolutePath().length()+1;

             src.mkdirs();

             folders.add(src);

             // Each pass takes the head of the queue and appends any subdirectories found, giving
             // breadth-first order.
             while(folders.size() > 0) {
                 File[] files = folders.get(0).listFiles();
                 folders.remove(0);

                 for(File file : files) {
                     System.out.println("Extracting  " + file);
                     if(file.isDirectory()) {
                         // The directory is created before it is queued, so empty subdirectories
                         // are still reproduced under dst.
                         new File(dst, file.getAbsolutePath().substring(relativePathBeginIndex)).mkdirs();
                         folders.add(file);
                     }else{
                         InputStream is = null;
                         try {
                             is = new FileInputStream(file);
                             // extractFile takes ownership of the stream and closes it.
                             extractFile(is, new File(dst, file.getAbsolutePath().substring(relativePathBeginIndex)));
                         } catch (FileNotFoundException e) {
                             e.printStackTrace();
                         }
                     }
                 }
             }
         }else{

             InputStream is = null;
             try {
                 is = new FileInputStream(src);
                 // A single file lands directly in dst under its own name, with no relative path.
                 extractFile(is, new File(dst, src.getName()));
             } catch (FileNotFoundException e) {
                 e.printStackTrace();
             }
         }
    }

    /**
     * Copies every entry whose name starts with sourcePath, as a plain string test. For example,
     * with sourcePath "META-INF/x/" the entry "META-INF/x/a/b.txt" becomes "a/b.txt" under dst. A
     * prefix without a trailing slash also matches sibling names such as "META-INF/xy/".
     */
    public static void extractFiles(JarFile jf, String sourcePath, File dst) {
        dst.mkdirs();
        Enumeration<JarEntry> enumEntries = jf.entries();
        InputStream is = null;

        while (enumEntries.hasMoreElements()) {
            JarEntry je = enumEntries.nextElement();
            if(je.getName().startsWith(sourcePath)) {
                String relativePath = je.getName().substring(sourcePath.length());

                // Jar order need not place a directory entry before its files; extractFile creates
                // the parents in either case.
                if(je.isDirectory()) {
                    new File(dst.getAbsolutePath() + "/" + relativePath).mkdirs();
                }else{
                    try {
                        is = jf.getInputStream(je);
                        extractFile(is, new File(dst.getAbsolutePath() + "/" + relativePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void extractFile(InputStream is, File dst) {

        try{
            // Any exception here, such as a null parent for a bare file name, is printed, and the
            // copy is still attempted.
            dst.getParentFile().mkdirs();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Try-with-resources closes both streams on every exit path, including a failed read or
        // write.
        try (is; FileOutputStream os = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len = 0;
            // read returns -1 only at end of stream; a zero-length read just loops again.
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void main(String[] args) {

        URL url = FileExtractor.class.getClassLoader().getResource("com/");
        FileExtractor.extractFiles(new File(url.getFile()), new File(System.getProperty("java.io.tmpdir")+"/test/"));

    }

}
