/*
 * Stand-in for the third-party ad SDK's NativeADEventListener: events of a bound unified native ad.
 */
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    /** The ad's container was shown. */
    void onADExposed();

    /** A registered view was clicked. */
    void onADClicked();

    /** The ad could not be bound. */
    void onADError(AdError error);

    /** The ad's state changed (bound or unbound). */
    void onADStatusChanged();
}
