/*
 * Adds to IWindowStatusListener a callback that receives an int visibility value.
 */
package unnamed;

import com.valretix.platform.banner.IWindowStatusListener;

public interface VisibilityListener extends IWindowStatusListener {
    void onVisibilityChanged(int visibility);
}
