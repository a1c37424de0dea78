package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import java.io.File;
import java.io.IOException;

/**
 * Interface for the creation of a layer of abstraction over
 * the file system.
 *
 */
public interface FileSystemProvider {

  /**
   * Names are plain file names. DefaultFileSystemProvider places them under its root directory.
   */
  public boolean delete(String filename);

  public File[] listFiles();

  public boolean exists(String filename);

  public byte[] read(String filename) throws IOException;

  public void write(String filename, byte[] content) throws IOException;

  public File getFile(String id);

}
