/*
 * Extracts every entry of a zip stream under a target directory and returns the total uncompressed
 * bytes written. An entry whose canonical path falls outside the directory aborts the whole unpack
 * with an IOException. Directories are created as needed, and the input stream is closed when
 * unpacking ends, whether it succeeds or fails.
 */
package com.ixlevia.avatars.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUnpacker {
    private String directory;
    private InputStream input;

    public ZipUnpacker(String directory, InputStream input) {
        this.directory = directory;
        this.input = input;
    }

    private void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                //ignored
            }
        }
    }

    /**
     *
     * @return unpacked bytes count
     * @throws IOException
     */
    public int unpack() throws IOException {
        int receivedBytes = 0;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(input));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {

                // Canonical paths resolve ".." and symlinks, so "../x" under /data/p becomes
                // /data/x and is refused. The added separator stops a sibling such as /data/p2
                // from passing the prefix test.
                File file = new File(directory, ze.getName());
                // reject entries that would be written outside the target directory
                String targetPath = new File(directory).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                // For a directory entry the entry itself is created; for a file only its parent
                // is, so archives without explicit directory entries still unpack.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to create directory: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                        // Counts decompressed bytes, so the total can exceed the archive size. It
                        // is an int and wraps past about 2 GB.
                        receivedBytes += count;
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }
        } finally {
            // Closing the ZipInputStream also closes the buffered wrapper and the caller's stream.
            closeQuietly(zis);
        }
        return receivedBytes;
    }
}
