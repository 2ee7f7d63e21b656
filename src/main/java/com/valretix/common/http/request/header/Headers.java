package com.valretix.common.http.request.header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request headers in the order they were added. CR and LF are stripped from values, since a
 * header value may not span lines (a Base64.DEFAULT value ends in a line break).
 */
public class Headers {

    private final List<String[]> entries = new ArrayList<>();

    public Headers add(String name, String value) {
        if (name != null) {
            String clean = value == null ? "" : value.replace("\r", "").replace("\n", "");
            entries.add(new String[]{name, clean});
        }
        return this;
    }

    /**
     * Each entry is {name, value}.
     */
    public List<String[]> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Whether a header of this name (any case) was added.
     */
    public boolean contains(String name) {
        for (String[] entry : entries) {
            if (entry[0].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
