package com.valretix.ads.checker.log;

import java.util.List;

/**
 * A store of log lines kept in the order they were appended.
 */
public interface LogCache {

    List<String> getLines();

    void append(String line);

    void clear();
}
