// Stand-in for the resumable-download library's DownloadChain: the per-task processing chain that
// unnamed.Interceptor's methods take. Nothing in the project builds or calls one, so it is empty.
package unnamed;

/**
 * Empty stand-in type, used only in unnamed.Interceptor's signatures.
 */
public class DownloadChain {
}
