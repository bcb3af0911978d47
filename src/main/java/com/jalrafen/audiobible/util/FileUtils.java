/*
 * Static helpers for reading, writing, copying, deleting, listing and zipping files. Any path
 * starting with "/android_asset/" is served from the application's bundled assets through the
 * application context instead of the file system. openInput, listNames and exists branch on that
 * prefix, so copyPath, unzip and readFileText accept asset paths as sources, while outputs are
 * always real files opened through openOutput, which creates missing parent directories. unzip
 * first copies an asset archive into the StorageManager cache directory, unzips that copy and then
 * deletes it. The short methods at the end forward to the main ones under other names.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SyncFailedException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    /**
     * Starts null; copyStream, exists and openOutput each create it on first use.
     */
    public static Logger logger;

    /**
     * Joins with the platform separator, e.g. ("books", "kjv.zip") gives "books/kjv.zip"; a null
     * containerPath yields just name.
     */
    public static String resolvePath(String containerPath, String name) {
        // getPath: a relative container stays relative (as on a device, whose working directory is "/").
        return new File(containerPath, name).getPath();
    }

    /**
     * Copies in to fluout in 8192-byte chunks (0x2000), then flushes and fsyncs so the data
     * reaches storage before the caller closes fluout. Neither stream is closed here; the caller
     * owns both. Read and write errors propagate as IOException, while a failed sync is only
     * logged.
     */
    public static void copyStream(InputStream in, FileOutputStream fluout) throws IOException {
        var reader = new BufferedInputStream(in);
        var writer = new BufferedOutputStream(fluout);
        byte[] buffer = new byte[0x2000];
        int length;
        while ((length = reader.read(buffer, 0, buffer.length)) != -1) {
            writer.write(buffer, 0, length);
        }


        // The buffered wrapper is never closed, so without this flush up to one buffer of bytes
        // would never reach fluout.
        writer.flush();
        try {
            fluout.getFD().sync();
        } catch (SyncFailedException e) {
            if (logger == null) {
                logger = LoggerFactory.getLogger(FileUtils.class);
            }
            logger.error("fsync failed after copy, continuing anyway", e);
        }
    }

    /**
     * With deleteOriginal a rename is tried first. Otherwise, or when it fails, directories are
     * copied recursively and files are streamed.
     */
    @SneakyThrows
    public static void copyPath(String fromPath, String toPath, boolean deleteOriginal) throws IOException {
        // A successful rename makes newFile true and skips the copy; without deleteOriginal the
        // short-circuit means no rename is attempted.
        var newFile = deleteOriginal && new File(fromPath).renameTo(new File(toPath));

        if (!newFile) {
            boolean isDirectory;
            // Assets have no isDirectory check, so an asset counts as a directory only when
            // listing it returns names; an asset that lists no names is copied as a single file.
            if (fromPath.startsWith("/android_asset/")) {
                isDirectory = listNames(fromPath).length != 0;
            } else {
                isDirectory = new File(fromPath).isDirectory();
            }
            if (isDirectory) {
                // mkdir creates only the last level, so the parent of toPath must already exist;
                // the result is ignored, so an existing directory is fine.
                new File(toPath).mkdir();
                String[] fileNames = listNames(fromPath);

                for (var name : fileNames) {
                    // Children are always copied with deleteOriginal false; the whole source tree
                    // is removed once, at the end, when the caller asked for it.
                    copyPath(resolvePath(fromPath, name), resolvePath(toPath, name), false);
                }
            } else {
                // openOutput creates missing parents of toPath, and try-with-resources closes both
                // streams even when copyStream throws.
                try (var in = openInput(fromPath); var out = openOutput(toPath)) {
                    copyStream(in, out);
                }

            }
        }
        // Also runs after a successful rename; fromPath is then gone and deletePath just returns
        // false. Asset sources are never deleted.
        if (deleteOriginal && !fromPath.startsWith("/android_asset/")) {
            deletePath(fromPath);
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory must be empty
     * to be deleted. Each entry is renamed to its absolute path with the current milliseconds
     * appended, then the renamed file is deleted. Only the top-level delete decides the returned
     * boolean, so a failed child shows only as the parent failing.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            // list() gives null when the directory can't be read; the children are then skipped.
            String[] children = file.list();
            if (children != null)
                for (String child : children) deleteRecursively(new File(file, child));
        }
        // rename before deleting so the original name is freed at once
        File tempFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        // The rename result is ignored: if it fails, tempFile doesn't exist, delete returns false
        // and the file stays where it was.
        file.renameTo(tempFile);
        return tempFile.delete();
    }

    public static boolean deletePath(String filePath) {
        return deleteRecursively(new File(filePath));
    }

    /**
     * A null path is false. An asset path exists when listing it gives names or it can be opened.
     * An IOException yields false; other exceptions are logged and also yield false.
     */
    public static boolean exists(String path) {
        boolean exists = false;
        if (path != null) {
            try {
                if (path.startsWith("/android_asset/")) {
                    String[] names = listNames(path);
                    // The null check guards list(); when the listing is empty the path is probed
                    // by opening and closing it instead.
                    if (names != null && names.length != 0) {
                        exists = true;
                    } else {
                        // A missing asset makes open throw IOException, which the catch below
                        // turns into false.
                        openInput(path).close();
                        exists = true;
                    }
                } else {
                    exists = new File(path).exists();
                }
            } catch (Exception e) {
                if (e instanceof IOException) {
                    exists = false;
                } else {
                    if (logger == null) {
                        logger = LoggerFactory.getLogger(FileUtils.class);
                    }
                    logger.error("Error checking if path exists: " + path, e);
                }
            }
        }
        return exists;
    }

    @SneakyThrows
    public static void extractFirstEntry(String fromPath, String toPath) {
        try (var zip = new ZipFile(fromPath)) {
            int BUFFER = 2048;
            for (var e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) {
                    try (var zin = zip.getInputStream(entry);
                         var out = new FileOutputStream(toPath);
                         var bout = new BufferedOutputStream(out, BUFFER)) {
                        int count;
                        byte[] data = new byte[BUFFER];
                        while ((count = zin.read(data)) != -1) {
                            bout.write(data, 0, count);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Strips the asset prefix and opens the rest through the AssetManager, e.g.
     * "/android_asset/bibles/kjv.zip" opens asset "bibles/kjv.zip"; any other path opens as a
     * plain file. The caller must close the returned stream.
     */
    @SneakyThrows
    public static InputStream openInput(String path) throws IOException {
        InputStream in = null;

        if (path.startsWith("/android_asset/")) {
            String fileName = path.replace("/android_asset/", "");
            in = BibleApplication.getContext().getAssets().open(fileName);
        } else {
            File file = new File(path);
            in = new FileInputStream(file);
        }

        return in;
    }

    /**
     * mkdirs returns true only when it actually created directories, so the debug line appears
     * only then. An existing file at path is truncated.
     */
    public static FileOutputStream openOutput(String path) throws FileNotFoundException {
        var file = new File(path);
        var parentDir = file.getParentFile();
        if (parentDir != null && parentDir.mkdirs()) {
            if (logger == null) {
                logger = LoggerFactory.getLogger(FileUtils.class);
            }
            logger.debug("dirs made for " + file.getAbsolutePath());
        }
        return new FileOutputStream(file);
    }

    /**
     * Returns null when the path has no parent, e.g. for "kjv.zip"; "a/b" gives "a".
     */
    public static String parentPath(String path) {
        File file = new File(path);
        return file.getParent();
    }

    /**
     * Gives bare names, not full paths; File.list returns null for a missing path or one that
     * isn't a directory.
     */
    @SneakyThrows
    public static String[] listNames(String path) {
        String[] names;
        if (path.startsWith("/android_asset/")) {
            String pathName = path.replace("/android_asset/", "");
            names = BibleApplication.getContext().getAssets().list(pathName);
        } else {
            File file = new File(path);
            names = file.list();
        }
        return names;
    }

    /**
     * Unlike listNames, this gives absolute paths and returns an empty array rather than null when
     * the path can't be listed; it works on the file system only, with no asset branch.
     */
    public static String[] listPaths(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            List<String> paths = new ArrayList<>();
            for (var file : files) {
                paths.add(file.getAbsolutePath());
            }
            return paths.toArray(new String[0]);
        }
        return new String[0];
    }

    /**
     * Decodes UTF-8 after BOMInputStream skips a leading byte-order mark, and ends every line, the
     * last included, with a single '\n', so "a\r\nb" becomes "a\nb\n". Empty input gives "".
     * Closing the reader also closes in.
     */
    public static String readText(InputStream in) {
        var sb = new StringBuilder();
        try (var br = new BufferedReader(new InputStreamReader(new BOMInputStream(in), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            // return whatever was read so far
        }

        return sb.toString();
    }

    /**
     * An IOException from opening the path escapes unchecked; errors while reading return the text
     * read so far.
     */
    @SneakyThrows
    public static String readFileText(String path) {
        return readText(openInput(path));
    }

    /**
     * Reads to the end of the stream and decodes the bytes as UTF-8. Unlike readText, a BOM and
     * the original line endings are kept, and the stream is left open for the caller.
     */
    @SneakyThrows
    public static String readStream(FileInputStream in) {
        var bout = new ByteArrayOutputStream();

        var buf = new byte[1024 * 8];
        int len;

        while ((len = in.read(buf)) != -1) {
            bout.write(buf, 0, len);
        }

        return bout.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * With filterList, only the named entries are extracted, each to toPath plus its entry name,
     * and names not in the archive are skipped. Without it, every file entry is extracted in
     * archive order. Each target path first passes resolveEntryPath, which throws for names that
     * resolve outside toPath.
     */
    public static void unzip(String zipPath, String toPath, String... filterList) throws IOException {

        // The asset archive is copied to the cache directory under its own file name and unzipped
        // from there by the recursive call. The copy is deleted in finally even when extraction
        // fails; the earlier delete clears a leftover copy.
        if (zipPath.startsWith("/android_asset/")) {
            // E.g. "/android_asset/bibles/kjv.zip" gives "kjv.zip".
            String zipFileName = zipPath.substring(zipPath.lastIndexOf("/") + 1);

            String tempZipPath = FileUtils.resolvePath(Managers.get(StorageManager.class).getCacheDirPath(), zipFileName);
            deletePath(tempZipPath);

            try {
                copyPath(zipPath, tempZipPath, false);
                unzip(tempZipPath, toPath, filterList);
            } finally {
                deletePath(tempZipPath);
            }
            return;
        }

        InputStream in = null;
        FileOutputStream out = null;
        try {
            if(filterList.length > 0){
                // ZipFile allows lookup by name, so each filter name is fetched directly instead
                // of scanning every entry.
                try (var zip = new ZipFile(zipPath)) {

                for (int i = 0, EXtotal = filterList.length; i < EXtotal; i++) {
                    var entryName = filterList[i];
                    var entry = zip.getEntry(entryName);
                    if (entry != null) {
                        String entryPath = resolveEntryPath(toPath, entryName);
                        in = zip.getInputStream(entry);
                        try {
                            out = FileUtils.openOutput(entryPath);
                        } catch (Exception ex) {
                            out = FileUtils.openOutput(entryPath);
                        }

                        copyStream(in, out);
                        // Closed after each entry; the finally block closes the last pair again,
                        // which has no effect on a closed stream.
                        in.close();
                        out.close();
                    }
                }
                }
            } else {
                in = new ZipInputStream(FileUtils.openInput(zipPath));
                // After getNextEntry, the ZipInputStream yields only that entry's bytes until it
                // returns -1, so each copyStream call copies exactly one entry.
                for (ZipEntry ze; (ze = ((ZipInputStream) in).getNextEntry()) != null; ) {
                    String path = resolveEntryPath(toPath, ze.getName());
                    if (ze.isDirectory()) {
                        // directories are created when their files are written
                    } else {
                        try {
                            out = FileUtils.openOutput(path);
                        } catch (Exception ex) {
                            out = FileUtils.openOutput(path);
                        }

                        copyStream(in, out);
                        // Only out is closed per entry; in must stay open for the next
                        // getNextEntry.
                        out.close();
                    }
                    ((ZipInputStream) in).closeEntry();
                }
            }
        } finally {
            // In the full-extract branch, in is the ZipInputStream, and closing it also closes the
            // stream from openInput.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Compares canonical forms, which collapse ".." and follow symlinks. E.g. with toPath
     * "/data/x", entry "a/b.txt" passes as "/data/x/a/b.txt", while "../y" canonicalizes to
     * "/data/y" and throws. The separator is appended to the base so that a sibling such as
     * "/data/xy" doesn't match "/data/x" as a prefix. The path returned is the plain join, not the
     * canonical one.
     */
    private static String resolveEntryPath(String toPath, String entryName) throws IOException {
        String base = new File(toPath, ".").getCanonicalPath();
        String path = FileUtils.resolvePath(toPath, entryName);
        String canonical = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!canonical.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return path;
    }

    /**
     * Creates parent directories, truncates any existing file and writes the text encoded with the
     * platform default charset, since getBytes() is given no charset.
     */
    public static void writeText(String text, String path) throws IOException {

            try (var out = new BufferedOutputStream(openOutput(path), 2048)) {
                byte[] buf = text.getBytes();
                out.write(buf, 0, buf.length);
            }

    }

    /**
     * Each input file becomes one entry named after the text following its last '/'. Two paths
     * with the same file name therefore produce the same entry name, and putNextEntry throws
     * ZipException on the second. Inputs are read as plain files, and the parent of zipPath must
     * exist.
     */
    public static void zip(String zipPath, String[] paths) throws IOException {

        final int BUFFER = 2048;
        FileOutputStream fout = null;
        ZipOutputStream zip = null;
        try {
            fout = new FileOutputStream(zipPath);
            zip = new ZipOutputStream(new BufferedOutputStream(fout));

            byte[] data = new byte[BUFFER];

            for (var path : paths) {
                FileInputStream fi = new FileInputStream(path);
                BufferedInputStream in = new BufferedInputStream(fi, BUFFER);
                try {
                    ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                    zip.putNextEntry(entry);
                    int count;
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        zip.write(data, 0, count);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            // Closing zip finishes the archive and closes fout through the buffer; fout is also
            // closed separately for the case where zip was never created.
            if (zip != null) {
                zip.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }

    // Names used by callers for the methods above.
    public static String combine(String containerPath, String name) { return resolvePath(containerPath, name); }
    public static String combinePath(String containerPath, String name) { return resolvePath(containerPath, name); }
    public static String joinPath(String containerPath, String name) { return resolvePath(containerPath, name); }
    public static boolean fileExists(String path) { return exists(path); }
    public static boolean delete(String path) { return deletePath(path); }
    public static boolean deleteFile(String path) { return deletePath(path); }
    public static String getParentDir(String path) { return parentPath(path); }
    public static String[] list(String path) { return listNames(path); }
    @SneakyThrows public static InputStream openInputStream(String path) { return openInput(path); }
    public static String read(String path) { return readFileText(path); }
    public static String readTextFile(String path) { return readFileText(path); }
    public static void write(String text, String path) throws IOException { writeText(text, path); }
    public static void writeTextFile(String text, String path) throws IOException { writeText(text, path); }
    public static void zipFiles(String zipPath, String[] paths) throws IOException { zip(zipPath, paths); }
    /**
     * Plain copy; the source is never deleted.
     */
    @SneakyThrows
    public static void copy(String fromPath, String toPath) { copyPath(fromPath, toPath, false); }
    @SneakyThrows
    public static void copy(String fromPath, String toPath, boolean deleteOriginal) { copyPath(fromPath, toPath, deleteOriginal); }
    /**
     * Creates every missing level; returns false when the directory already exists or can't be
     * made.
     */
    public static boolean mkdir(String path) { return new File(path).mkdirs(); }
    /**
     * Creates an empty .nomedia file, which the Android media scanner treats as a sign to skip the
     * folder. createNewFile returns false when the file already exists, and throws, unchecked
     * here, when folder is missing.
     */
    @SneakyThrows
    public static void createNoMediaFile(String folder) { new File(folder, ".nomedia").createNewFile(); }
}
