/*
 * Reads, writes, lists and deletes files under one root directory, resolving every filename
 * against that root through getFile; the Context constructor takes the root from Context.getDir in
 * private mode.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implementation of the {@link FileSystemProvider} storing files
 * in a root directory.
 *
 */
public class DefaultFileSystemProvider implements FileSystemProvider {

  private final File root;

  public DefaultFileSystemProvider(File root) {
    this.root = root;
  }

  public DefaultFileSystemProvider(Context ctx, String subDirName) {
    this.root = ctx.getDir(subDirName, Context.MODE_PRIVATE);
  }

  public boolean delete(String filename) {
    File file = getFile(filename);
    // A missing file gives false without a delete attempt.
    return file.exists() ? file.delete() : false;
  }

  public File[] listFiles() {
    return root.listFiles();
  }

  public boolean exists(String filename) {
    return getFile(filename).exists();
  }

  public byte[] read(String filename) throws IOException {
    File f = getFile(filename);
    return read(f);
  }

  public byte[] read(File file) throws IOException {
    byte[] payload;
    // A missing file yields null instead of an exception.
    if (!file.exists()) {
      payload = null;
    } else {
      payload = new byte[(int) file.length()];
      FileInputStream fileIn = null;

      try {
        fileIn = new FileInputStream(file);
        BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, 8192);
        int totalRead = 0;
        int read;
        // Reads into the remaining space until read returns 0 or -1; for a 10-byte file the first
        // call can fill all 10 bytes, then a request for 0 bytes returns 0 and ends the loop.
        do {
          read = bufferedIn.read(payload, totalRead,
              (int) file.length() - totalRead);
          totalRead += read;
        } while (read > 0);
      } finally {
        if (fileIn != null) {
          fileIn.close();
        }
      }
    }
    return payload;
  }

  public void write(String filename, byte[] content) throws IOException {
    File f = getFile(filename);
    write(f, content);
  }

  public void write(File file, byte[] content) throws IOException {
    FileOutputStream fileOut = null;

    try {
      // Opening the stream replaces any earlier content of the file.
      fileOut = new FileOutputStream(file);
      BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut, 8192);
      bufferedOut.write(content);
      // The flush is needed because only fileOut is closed, and closing it would not push bytes
      // still held in the buffer.
      bufferedOut.flush();
    } finally {
      if (fileOut != null) {
        fileOut.close();
      }
    }
  }

  public File getFile(String filename) {
    return new File(root.getAbsolutePath(), filename);
  }
}
