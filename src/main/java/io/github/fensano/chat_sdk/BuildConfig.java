package io.github.fensano.chat_sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.github.fensano.chat_sdk";
    public static final String BUILD_TYPE = "release";
}
