package com.valretix.platform.banner;

/**
 * Base of the listeners told about the state of a banner's window.
 */
public interface IWindowStatusListener {
}
