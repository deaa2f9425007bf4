/*
 * Reads and writes byte ranges of files in the app's private files directory and of packaged
 * assets, and reports results as integer codes instead of exceptions. Each call opens its own
 * RandomAccessFile, seeks to the offset and closes it, so no handle or file position is shared
 * between calls. readAsset reads assets through a copy that copyAssetToCache places in the cache
 * directory on first access, then seeks in that copy like an ordinary file. Negative offsets give
 * -8 in the file methods, I/O errors give -205, and the remaining failure paths return -212.
 */
package br.com.talrezo.files.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

@SuppressLint("DefaultLocale")
public final class FileStore {
    private static String logTag = "Files";

    private Context context;

    public FileStore(Context context) {
        this.context = context;
    }

    /**
     * Maps a bare file name into the app's private files directory through getFileStreamPath,
     * which rejects names containing a path separator.
     */
    private File resolvePath(String filename)
    {
        return context.getFileStreamPath(filename);
    }

    /**
     * The seek happens before the handle is returned, so callers read or write starting at offset;
     * with mode "rw" a missing file is created.
     */
    private RandomAccessFile openAt(String filename, String mode, long offset) throws IOException {
        RandomAccessFile file = new RandomAccessFile(this.resolvePath(filename), mode);
        file.seek(offset);
        return file;
    }

    /**
     * Returns 0 whenever Context.deleteFile does not throw, including when no file by that name
     * existed, because its boolean result is not checked.
     */
    public final int deleteFile(String filename)
    {
        try {
            context.deleteFile(filename);
            return 0;
        } catch (Exception ex){
            return -212;
        }
    }

    /**
     * A missing file gives 0, since File.length reports 0 for it; -212 comes only from a thrown
     * error.
     */
    public final long fileSize(String filename)
    {
        try{
            File file = this.resolvePath(filename);
            if (file == null) {
                return 0;
            } else {
                return file.getAbsoluteFile().length();
            }
        }catch (Throwable throwable){
            return -212;
        }
    }

    /**
     * Reads at most count bytes into buffer from index 0 and returns how many were read. The file
     * must be non-empty and offset must lie before its end: for a 10-byte file, offset 9 reads one
     * byte while offset 10 returns -212.
     */
    public final int readFile(String filename, long offset, int count, byte[] buffer) {
        if (offset < 0) {
            return -8;
        } else if (this.fileSize(filename) > 0 && offset < this.fileSize(filename)) {
            try(RandomAccessFile file = this.openAt(filename, "r", offset)){
                return file.read(buffer, 0, count);
            } catch (IOException e) {
                e.printStackTrace();
                return -205;
            }
        } else {
            return -212;
        }
    }

    /**
     * Writes count bytes from buffer at offset, creating the file if needed; an offset past the
     * current end extends the file to offset plus count.
     */
    public final int writeFile(String filename, long offset, int count, byte[] buffer) {
        if (offset < 0) {
            return -8;
        } else {
            try(RandomAccessFile file = this.openAt(filename, "rw", offset)){
                file.write(buffer, 0, count);
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return -205;
            }
        }
    }

    /**
     * Uses the stream's available() count as the size, or returns -212 when the asset cannot be
     * opened.
     */
    public final int assetSize(String filename) {
        try(InputStream fileStream = context.getAssets().open(filename) ) {
            return fileStream.available();
        } catch (IOException ex) {
            Log.d(logTag, "Error on fileSizeFromAssets", ex);
            return -212;
        }
    }

    /**
     * The cached copy is named after the part after the last '/', so "certs/ca.pem" becomes ca.pem
     * in the cache directory; an existing file of that name is returned as is, without comparing
     * it to the asset.
     */
    private File copyAssetToCache(String filename){
        File cacheFolder = context.getCacheDir();
        String fileNameOnly = filename.substring(filename.lastIndexOf('/') + 1);
        File file = new File(cacheFolder, fileNameOnly);
        if(file.exists() && !file.isDirectory()){
            Log.d(logTag, "File Exists -> " + fileNameOnly);
        } else {
            Log.d(logTag, "Copy File to Cache-> " + fileNameOnly);
            try (InputStream assetStream = context.getAssets().open(filename);
                 OutputStream output = new FileOutputStream(file)){
                byte[] buffer = new byte[8192];
                // Reads until the end of the asset, since one read() may return fewer bytes than
                // the whole asset.
                int read;
                while ((read = assetStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } catch (IOException ex) {
                Log.d(logTag, "Error on file copy -> " + ex.getMessage());
                // a partial copy would be reused as the whole asset
                file.delete();
                return null;
            }
        }
        return file;
    }

    /**
     * A negative offset makes seek throw IOException, which gives -205; an offset at or past the
     * end gives -1 from read.
     */
    public final int readAsset(String filename, long offset, int count, byte[]buffer)
    {
        File cache = copyAssetToCache(filename);
        if(cache == null){
            return -212;
        } else {
            try(RandomAccessFile file = new RandomAccessFile(cache, "r")){
                file.seek(offset);
                return file.read(buffer, 0, count);
            } catch (IOException e) {
                e.printStackTrace();
                return -205;
            }
        }
    }

}
