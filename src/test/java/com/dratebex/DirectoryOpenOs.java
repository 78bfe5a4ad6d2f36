/*
 * Stand-in for the device's open(2) of a directory, which Robolectric lacks (its ShadowLinux opens
 * every path as a RandomAccessFile, so a directory fails with EIO). TillMigrationRestore opens a
 * directory read-only to fsync it after writing or renaming its entries. The JVM hands out no
 * descriptor for a directory, so this syncs the directory when it is opened and returns a
 * descriptor of its own, whose fsync and close do nothing on this host; every other call goes on
 * to the process's Os. install() puts it in front of that Os, as StrictMode's BlockGuardOs sits,
 * and returns what takes it away again.
 */
package com.dratebex;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import libcore.io.ForwardingOs;
import libcore.io.Os;

final class DirectoryOpenOs extends ForwardingOs {
    private DirectoryOpenOs(Os os) { super(os); }

    static AutoCloseable install() {
        Os previous = Os.getDefault();
        DirectoryOpenOs wrapper = new DirectoryOpenOs(previous);
        if (!Os.compareAndSetDefault(previous, wrapper)) throw new IllegalStateException("The process Os changed.");
        return () -> Os.compareAndSetDefault(wrapper, previous);
    }

    @Override public FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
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
