// Stand-in for the maker's config-center client (amber): the callback that receives a changed
// file.
package com.ai.aif.amber.core.intf;

import java.io.InputStream;

public interface IAmbUpListener {
    void reload(InputStream inputStream);
}
