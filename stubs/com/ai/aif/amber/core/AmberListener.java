// Stand-in for the maker's config-center client (amber): the "remote" config center is the local
// folder named by the system property amber.local.dir.
package com.ai.aif.amber.core;

import java.io.File;
import java.io.IOException;

public class AmberListener {
    private static final AmberListener INSTANCE = new AmberListener();

    private volatile File folder;

    public static AmberListener getInstance() {
        return INSTANCE;
    }

    /** Connects to the config center: checks that its folder exists. */
    public void initRemote() throws IOException {
        String dir = System.getProperty("amber.local.dir");
        if (dir == null || !new File(dir).isDirectory()) {
            throw new IOException("config center folder not found (amber.local.dir): " + dir);
        }
        folder = new File(dir);
    }

    File getFolder() {
        if (folder == null) {
            throw new IllegalStateException("initRemote() was not called");
        }
        return folder;
    }
}
