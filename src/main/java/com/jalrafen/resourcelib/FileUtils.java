/*
 * Static file helpers: writing an empty .nomedia marker into an existing directory, copying the
 * first non-directory entry of a zip archive to a given path, and reading a whole file as UTF-8
 * text.
 */
package com.jalrafen.resourcelib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils
{
    /**
     * Create an empty .nomedia file in a directory, if the directory exists and has none yet.
     *
     * @param directoryPath  The directory to handle
     */
    public static void createNoMediaFile(String directoryPath)
    {
        File dir = new File( directoryPath );

        // A missing directory is left alone, and an IOException while creating the marker is
        // swallowed.
        if ( dir.exists() ) {
            File noMediaFile = new File(dir + "/.nomedia");
            if (!noMediaFile.exists()) try {
                // Opening the stream creates the empty file; nothing is written.
                FileOutputStream out = new FileOutputStream(noMediaFile);
                out.flush();
                out.close();
            } catch (IOException e)  {
                    /* no action */
            }
        }
    }

    public static boolean extractFirstFileFromZip(String zipfile, String destinationFilePath) throws IOException
    {
        boolean result = false;
        //extracting the first file entry of a zip archive.
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipfile)))
        {
            ZipEntry zentry;

            boolean done = false;
            // Stops after the first non-directory entry; directory entries before it are skipped.
            while (!done && null != (zentry = zin.getNextEntry()))
            {
                if (!zentry.isDirectory())
                {
                    done = true;
                    result = true;
                    // write out expanded item
                    try(FileOutputStream fout = new FileOutputStream(destinationFilePath))
                    {
                        int len;
                        byte[] data = new byte[2048];
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // only this entry's bytes are copied; an existing destination file is
                        // overwritten.
                        while ((len = zin.read(data, 0, data.length)) != -1)
                        {
                            fout.write(data, 0, len);
                        }
                        fout.close();
                    }
                }
                zin.closeEntry();
            }
        }

        // False when the archive holds no entries or only directories; I/O errors propagate to the
        // caller.
        return result;
    }

    public static String readFileToString(String filePath) throws IOException {
        String contents = null;
        java.io.File file = new java.io.File(filePath);
        try (java.io.InputStream s= java.nio.file.Files.newInputStream(file.toPath()))
        {
            try (java.util.Scanner scanner = new java.util.Scanner(s, "UTF-8"))
            {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file; an empty file gives null.
                scanner.useDelimiter("\\A");
                contents = scanner.hasNext() ? scanner.next() : null;
            }
        }
        return contents;
    }

    /** The whole file as UTF-8 text (null when empty). */
    public static String readTextFile(String filePath) throws IOException {
        return readFileToString(filePath);
    }

}
