// Stand-in for Stetho (not served here; types only): supplies the dumpapp plugins.
package com.facebook.stetho;

import com.facebook.stetho.dumpapp.DumperPlugin;

public interface DumperPluginsProvider {

    Iterable<DumperPlugin> get();
}
