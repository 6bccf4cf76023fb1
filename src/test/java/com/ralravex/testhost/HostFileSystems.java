package com.ralravex.testhost;

import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * The JVM's file system providers, loaded once before any Robolectric sandbox runs. Robolectric lists them
 * when it first unpacks its fonts, inside its sandbox; a provider found there (the test SFTP server's) would
 * then meet its own classes from two class loaders and fail. Surefire adds this listener to each test JVM,
 * and the start adds it too.
 */
public class HostFileSystems extends RunListener {
    public HostFileSystems() {
        FileSystemProvider.installedProviders();
    }
}
