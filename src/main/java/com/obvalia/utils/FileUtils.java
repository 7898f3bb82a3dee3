/*
 * Static helpers for copying, reading, writing, hashing and deleting files and assets. Every copy
 * goes through copyStreamToFile, whether it starts from a File, an asset or a raw stream. The JSON
 * array readers first load text and then parse it. Most methods report failure through a false or
 * null result plus a log line or stack trace, so callers must check what they get back.
 */
package com.obvalia.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
  /**
   * Null is skipped, and any Throwable from close is printed, not rethrown.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }


  public static boolean copyStreamToFile(InputStream in, File targetFile) {
    boolean ret = false;
    // An existing regular file is replaced with a fresh empty one; an existing directory at the
    // target makes the copy return false.
    if (targetFile.exists()) {
      if (targetFile.isFile()) {
        targetFile.delete();
        try {
          targetFile.createNewFile();
        } catch (IOException e) {
          Logger.warn(e.toString());
        }
      } else {
        return false;
      }
    }

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(targetFile);
      // Copies in 16 KB chunks until read returns -1; ret becomes true only if the loop and every
      // write finish without an exception.
      byte[] buffer = new byte[16384];
      int length = in.read(buffer);
      while (-1 != length) {
        out.write(buffer, 0, length);
        length = in.read(buffer);
      }
      ret = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Both streams are closed after the copy attempt, whether it succeeded or not, so the caller's
    // stream is consumed and closed here.
    closeQuietly(in);
    closeQuietly(out);

    return ret;
  }

  /**
   * Returns false if the source cannot be opened; otherwise the result and stream handling come
   * from copyStreamToFile.
   */
  public static boolean copyFile(File srcFile, File targetFile) {
    FileInputStream in = null;
    try {
      in = new FileInputStream(srcFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    }
    return copyStreamToFile(in, targetFile);
  }

  /**
   * A missing or unreadable asset returns false and writes no log line.
   */
  public static boolean copyAssetToFile(AssetManager assetManager, String name, File targetFile) {
    InputStream in;
    try {
      in = assetManager.open(name);
    } catch (IOException e) {
      return false;
    }

    return copyStreamToFile(in, targetFile);
  }

  /**
   * Returns null if the file does not exist, or if reading it, decoding it with charset or parsing
   * it fails; only a warning is logged.
   */
  public static JSONObject readJsonObject(File jsonFile, String charset) {
    JSONObject json = null;
    FileInputStream in = null;
    Logger.verbose("file: " + jsonFile);

    if (jsonFile.exists()) {
      try {
        in = new FileInputStream(jsonFile);
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        in.close();

        String jsonStr = new String(buffer, charset);
        json = new JSONObject(jsonStr);
      } catch (Exception e) {
        Logger.warn(e.toString());
      }
    }
    return json;
  }

  /**
   * Null when readFileText returns null or when the text is not a JSON array, for example a file
   * holding a JSON object.
   */
  public static JSONArray readJsonArray(File jsonFile, String charset) {
    JSONArray json = null;
    String jsonStr = readFileText(jsonFile, charset);
    if (jsonStr != null) {
      try {
        json = new JSONArray(jsonStr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return json;
  }

  /**
   * Any failure, including a missing file or an unknown charset name, yields null and a logged
   * warning.
   */
  public static String readFileText(File file, String charset) {
    String str = null;
    try {
      FileInputStream in = new FileInputStream(file);
      byte[] buffer = new byte[in.available()];
      in.read(buffer);
      in.close();

      str = new String(buffer, charset);
    } catch (Exception e) {
      Logger.warn(e.toString());
    }
    return str;
  }

  public static JSONArray readAssetJsonArray(AssetManager am, String name, String charset) {
    JSONArray json = null;
    String jsonStr = readAssetText(am, name, charset);
    if (jsonStr != null) {
      try {
        json = new JSONArray(jsonStr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return json;
  }

  public static String readAssetText(AssetManager am, String name, String charset) {
    String str = null;
    try {
      InputStream in = am.open(name);
      byte[] buffer = new byte[in.available()];
      in.read(buffer);
      in.close();

      str = new String(buffer, charset);
    } catch (Exception e) {
      Logger.warn(e.toString());
    }
    return str;
  }

  /**
   * Writes the JSON to a sibling with a .tmp suffix, such as a.json.tmp beside a.json, and only
   * then deletes the target and renames the temp file over it. If the write fails, the old target
   * is left as it was. On success the return value is the result of the rename.
   */
  public static boolean writeJsonObject(JSONObject json, File file, String charset) {
    boolean suc = true;
    File tmpFile = null;
    FileOutputStream out = null;

    Logger.verbose("file: " + file);
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    tmpFile = new File(file.getPath() + ".tmp");

    try {
      out = new FileOutputStream(tmpFile);
      out.write(json.toString().getBytes(charset));
      out.close();
    } catch (Throwable e) {
      Logger.warn(e.toString());
      closeQuietly(out);
      suc = false;
      return false;
    }

    file.delete();
    suc = tmpFile.renameTo(file);

    return suc;
  }

  /**
   * Missing parent directories are created; when the parent already exists, an old file at the
   * path is deleted first. The bitmap is written as JPEG at quality 100.
   */
  public static boolean saveBitmap(Bitmap bitmap, File file) {
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    } else if (file.exists()) {
      file.delete();
    }

    boolean ret = true;
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file.getAbsoluteFile());
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
      closeQuietly(out);
      ret = false;
    }

    return ret;
  }

  /**
   * Unlike writeJsonObject, this writes straight into the target file, with no temporary copy.
   */
  public static boolean writeJsonArray(JSONArray json, File file, String charset) {
    boolean suc = true;
    FileOutputStream out = null;

    Logger.verbose("file: " + file);
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }

    try {
      out = new FileOutputStream(file);
      out.write(json.toString().getBytes(charset));
      out.close();
    } catch (Exception e) {
      Logger.warn(e.toString());
      closeQuietly(out);
      suc = false;
    }

    return suc;
  }

  /**
   * Reads the file through a DigestInputStream, so every read updates the MD5 and the loop body
   * has nothing to do. Returns the digest as hex via CryptoUtils, or null after logging if MD5 is
   * unavailable or the file cannot be read.
   */
  public static String computeMd5(File file) {
    FileInputStream fis = null;
    DigestInputStream dis = null;

    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      fis = new FileInputStream(file);
      dis = new DigestInputStream(fis, md);

      byte[] buffer = new byte[4096];
      while (dis.read(buffer) > 0) {
        continue;
      }
      md = dis.getMessageDigest();
      return CryptoUtils.toHexString(md.digest());
    } catch (NoSuchAlgorithmException e) {
      Logger.error(e.getMessage());
    } catch (FileNotFoundException e) {
      Logger.error(e.getMessage());
    } catch (IOException e) {
      Logger.error(e.getMessage());
    } finally {
      IoUtils.closeQuietly(dis);
      IoUtils.closeQuietly(fis);
    }

    return null;
  }

  /**
   * Depth-first: children are removed before their directory, because a directory must be empty
   * before it can be deleted. A path that is neither a file nor a directory, such as a missing
   * one, is ignored.
   */
  public static void deleteRecursively(File root) {
    if (root.isFile()) {
      root.delete();
    } else if (root.isDirectory()) {
      File[] files = root.listFiles();
      if (files == null || files.length == 0) {
        root.delete();
      } else {
        for (File file : files) {
          FileUtils.deleteRecursively(file);
        }
        root.delete();
      }
    }
  }

  /**
   * Mirrors src into dest: files go through copyFile and directories recurse, with each child's
   * name taken from list() at the same index as listFiles(). An empty source directory resets dest
   * only if dest already exists; otherwise nothing is created.
   */
  public static void copyDirectory(File src, File dest) {
    if (src == null || dest == null) return;
    if (!src.exists()) return;
    if (src.isFile()) {
      FileUtils.copyFile(src, dest);
    } else if (src.isDirectory()) {
      File[] list = src.listFiles();
      String[] files = src.list();
      if (list == null || list.length == 0 || files == null || files.length == 0) {
        if (dest.exists()) {
          dest.delete();
          dest.mkdirs();
        }
        return;
      }

      dest.mkdirs();
      for (int i = 0; i < list.length; ++i) {
        File srcFile = list[i];
        String filename = files[i];
        copyDirectory(srcFile, new File(dest.getAbsolutePath() + "/" + filename));
      }
    }
  }
}
