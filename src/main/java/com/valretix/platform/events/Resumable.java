package com.valretix.platform.events;

/**
 * A platform that wants to know when its activity resumes.
 */
public interface Resumable {

    void onResume();
}
