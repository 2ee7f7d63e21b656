/*
 * Groups two hooks that take a DownloadChain: one yields a non-null DownloadConnection.Connected,
 * the other a long; both may throw IOException.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.io.IOException;

public interface Interceptor {

    interface ConnectInterceptor {
        @NonNull DownloadConnection.Connected interceptConnect(DownloadChain task) throws IOException;
    }

    interface FetchInterceptor {
        long interceptFetch(DownloadChain chain) throws IOException;
    }
}
