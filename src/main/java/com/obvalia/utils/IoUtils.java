/*
 * Static helpers that close resources silently, delete directory trees by path and extract a zip
 * archive into an existing directory. deleteRecursively and deleteChildren call each other to walk
 * a tree, and unzip uses closeQuietly to release its streams and the archive.
 */
package com.obvalia.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class IoUtils {
  /**
   * Accepts any object. Null and objects that are neither Closeable nor Socket are ignored, and
   * errors from close are swallowed without logging.
   */
  public static void closeQuietly(Object closeable) {
    if (closeable instanceof Closeable) {
      try {
        ((Closeable) closeable).close();
      } catch (Throwable t) {
      }
    } else if (closeable instanceof Socket) {
      try {
        ((Socket) closeable).close();
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Empties the path through deleteChildren first, because a non-empty directory cannot be
   * deleted, then removes the path itself.
   */
  public static void deleteRecursively(String filepath) {
    try {
      deleteChildren(filepath);
      File file = new File(filepath);
      file.delete();
    } catch (java.lang.Exception e) {
      e.printStackTrace();
    }
  }

  public static void deleteChildren(String filepath) {
    File file = new File(filepath);
    if (!file.exists() || !file.isDirectory()) {
      return;
    }

    String[] files = file.list();
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      File temp;
      // Adds a separator only when filepath lacks a trailing one, so "/a/" and "/a" both give
      // "/a/b" for a child named b.
      if (filepath.endsWith(File.separator)) {
        temp = new File(filepath + files[i]);
      } else {
        temp = new File(filepath + File.separator + files[i]);
      }
      if (temp.isFile()) {
        temp.delete();
      }
      if (temp.isDirectory()) {
        deleteRecursively(temp.getAbsolutePath());
      }
    }
  }

  /**
   * The target directory must already exist, or a FileNotFoundException is thrown. Any exception
   * is printed and rethrown, and the archive is closed in every case.
   */
  public static void unzip(String zipFilePath, String unzipDirPath) throws IOException {
    ZipFile zipFile = null;
    try {
      File dirFile = new File(unzipDirPath);
      if (!dirFile.exists()) {
        throw new FileNotFoundException("解压目录不存在");
      }
      File zip = new File(zipFilePath);
      zipFile = new ZipFile(zipFilePath);
      if (zip.exists() || zip.length() > 0) {
        if (!unzipDirPath.endsWith(File.separator)) {
          unzipDirPath += File.separator;
        }

        // The canonical target gets a trailing separator so that a sibling such as /data/out2
        // cannot pass the startsWith check meant for /data/out/.
        String canonicalDir = dirFile.getCanonicalPath();
        if (!canonicalDir.endsWith(File.separator)) {
          canonicalDir += File.separator;
        }

        Enumeration<? extends ZipEntry> em = zipFile.entries();
        while (em.hasMoreElements()) {
          ZipEntry zipEntry = em.nextElement();

          String entryName = zipEntry.getName();

          // Entries whose names contain "../", or that resolve outside the target directory, are
          // skipped and not extracted.
          if (entryName != null && entryName.contains("../")) {
            continue;
          }

          String unpackFilePath = unzipDirPath + entryName;
          if (!new File(unpackFilePath).getCanonicalPath().startsWith(canonicalDir)) {
            continue;
          }
          // Directory entries are only created. File entries first create their parent folders,
          // because an archive need not list a directory before the files inside it.
          if (zipEntry.isDirectory()) {
            new File(unpackFilePath).mkdirs();
          } else {
            File createFilePath = new File(unpackFilePath);
            if (createFilePath.getParentFile() != null) {
              createFilePath.getParentFile().mkdirs();
            }

            InputStream inputStream = zipFile.getInputStream(zipEntry);
            BufferedInputStream bufferInput = new BufferedInputStream(inputStream);
            FileOutputStream fileOutput = null;
            BufferedOutputStream outStream = null;
            try {
              fileOutput = new FileOutputStream(unpackFilePath);
              outStream = new BufferedOutputStream(fileOutput);
              int read = 0;
              // Copies one byte per call; the buffered streams keep this from turning into one
              // system call per byte.
              while ((read = bufferInput.read()) != -1) {
                outStream.write((byte) read);
              }
              outStream.close();
              fileOutput.close();
            } finally {
              closeQuietly(outStream);
              closeQuietly(fileOutput);
              closeQuietly(bufferInput);
            }
          }
        }
      } else {
        throw new FileNotFoundException("要解压的文件不存在!");
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeQuietly(zipFile);
    }
  }
}
