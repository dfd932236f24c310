// Stand-in for Stetho (not served here; types only): a named dumpapp plugin.
package com.facebook.stetho.dumpapp;

public interface DumperPlugin {

    String getName();
}
