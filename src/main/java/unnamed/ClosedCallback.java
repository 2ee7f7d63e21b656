/*
 * A single callback with no arguments, invoked through onClosed.
 */
package unnamed;

public interface ClosedCallback {
    void onClosed();
}
