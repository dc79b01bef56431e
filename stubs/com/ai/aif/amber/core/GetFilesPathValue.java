// Stand-in for the maker's config-center client (amber): serves the config center's files from
// the folder that AmberListener.initRemote() connected to.
package com.ai.aif.amber.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetFilesPathValue {
    private static final GetFilesPathValue INSTANCE = new GetFilesPathValue();

    public static GetFilesPathValue getInstance() {
        return INSTANCE;
    }

    /** The file of that name in the config center; the stand-in's files are already in charset. */
    public InputStream getInputStreamConfig(String path, String charset) throws IOException {
        return new FileInputStream(new File(AmberListener.getInstance().getFolder(), path));
    }
}
