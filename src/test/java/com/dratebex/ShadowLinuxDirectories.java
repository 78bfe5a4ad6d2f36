/*
 * Stand-in for the device's open(2) of a directory, which Robolectric's ShadowLinux lacks (it opens
 * every path as a RandomAccessFile, so a directory fails with EIO). TillMigrationRestore opens a
 * directory read-only to fsync it after writing or renaming its entries. The JVM hands out no
 * descriptor for a directory, so this one syncs the directory when it is opened and returns a
 * descriptor of its own, whose fsync and close do nothing on this host. Other paths go to
 * ShadowLinux. A test registers it with @Config(shadows = ShadowLinuxDirectories.class).
 */
package com.dratebex;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(value = libcore.io.Linux.class, isInAndroidSdk = false, minSdk = 26)
public class ShadowLinuxDirectories extends ShadowLinux {
    @Implementation
    @Override protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        File file = new File(path);
        if (!file.isDirectory() || (flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) return super.open(path, flags, mode);
        try (FileChannel directory = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            directory.force(true);
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EIO);
        }
        return new FileDescriptor();
    }
}
