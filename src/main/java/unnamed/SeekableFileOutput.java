/*
 * Abstracts a file output that writes at positions set by seek, can be resized with setLength,
 * flushed and synced, and closed. Its Factory builds one from a File or a Uri plus a Context and
 * an int content length.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 可跳转写的文件输出流抽象
 */
public interface SeekableFileOutput {

    void seek(long position) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;

    void close() throws IOException;

    void setLength(long newLength) throws IOException;

    void flushAndSync() throws IOException;

    interface Factory {
        boolean supportSeek();

        SeekableFileOutput create(Context context, File file, int contentLength) throws FileNotFoundException;

        SeekableFileOutput create(Context context, Uri uri, int contentLength) throws FileNotFoundException;
    }
}
