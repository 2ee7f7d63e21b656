// Stand-in for the resumable-download library's DownloadConnection and its Connected result:
// used only as types by unnamed.Interceptor. Nothing in the project builds or calls one, so they
// are empty.
package unnamed;

/**
 * Empty stand-in type, used only in unnamed.Interceptor's signatures.
 */
public interface DownloadConnection {

    /**
     * Empty stand-in for an established connection.
     */
    interface Connected {
    }
}
