/*
 * Lazily resolves and creates the app's storage directories and caches each directory path in a
 * field after the first lookup that succeeds. Three roots feed the getters: the app's external
 * files directory for the save, web, cache, voice and pic paths; a fixed folder under shared
 * external storage for the sdcard, camera and sdcard-cache paths; and the internal files directory
 * for the data and persistent paths. setContext must be called before any getter that reaches the
 * context. A getter whose root cannot be prepared returns null and tries again on its next call.
 */
package com.obvalia.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.File;

public class PathManager {
  /**
   * volatile so that the double-checked locking in getInstance never hands out a partly built
   * instance.
   */
  private static volatile PathManager instance = null;

  public static PathManager getInstance() {
    if (instance == null) {
      synchronized (PathManager.class) {
        if (instance == null) {
          instance = new PathManager();
        }
      }
    }
    return instance;
  }

  private PathManager() {
  }
  
  public void setContext(Context context) {
    this.context = context;
  }
  
  /**
   * Makes the path end in "/", creates the directory if it is absent and calls
   * AppInfoUtils.createNoMediaFile on it. On any failure the root stays null and a toast is
   * queued.
   */
  private boolean initExternalDir() {
    File dir = context.getExternalFilesDir(null);
    if (dir != null) {
      externalRoot = dir.getPath();
      if (!externalRoot.endsWith("/")) {
        externalRoot = externalRoot + "/";
      }

      File file = new File(externalRoot);
      if (!file.exists() && !file.mkdirs()) {
        externalRoot = null;
      } else {
        AppInfoUtils.createNoMediaFile(externalRoot);
      }
    } else {
      externalRoot = null;
    }

    if (externalRoot == null) {
      showToast(context.getString(AppResources.Strings.permission_storage_take_photo));
    }

    return externalRoot != null;
  }

  /**
   * A failure is not cached, so every call made while the root is null retries initialization and
   * may show another toast.
   */
  private boolean ensureExternalDir() {
    if (externalRoot == null) {
      return initExternalDir();
    }

    return true;
  }
  
  private boolean initStorageRoot() {
    File dir = Environment.getExternalStorageDirectory();
  	if (dir != null) {
  	  storageRoot = dir.getPath();
  	  if (!storageRoot.endsWith("/")) {
  	    storageRoot = storageRoot + "/";
  	  }
  	  
  	  storageRoot = storageRoot + "palfish/";

  	  File file = new File(storageRoot);
  	  if (!file.exists()) {
  	    if (!file.mkdirs()) {
  	      storageRoot = null;
  	    }
  	  }
  	} else {
  	  storageRoot = null;
  	}

    if (storageRoot == null) {
      showToast(context.getString(AppResources.Strings.permission_storage_take_photo));
    }

    return storageRoot != null;
  }

  private boolean ensureStorageRoot() {
    if (storageRoot == null) {
      return initStorageRoot();
    }

    return true;
  }

  /**
   * Works like initStorageRoot but for a dot-prefixed folder, and a failure is only logged at
   * debug level, with no toast.
   */
  private boolean initPersistentStorage() {
    File dir = Environment.getExternalStorageDirectory();
  	if (dir != null) {
      persistentSdDir = dir.getPath();
      if (!persistentSdDir.endsWith("/")) {
    	  persistentSdDir = persistentSdDir + "/";
      }
      
      persistentSdDir = persistentSdDir + ".com.alvevel/";

      File file = new File(persistentSdDir);
      if (!file.exists()) {
        if (!file.mkdirs()) {
          persistentSdDir = null;
        }
      }
  	} else {
  	  persistentSdDir = null;
  	}

  	if (persistentSdDir == null) {
      Logger.debug("init persistant dir fail");
    }
  	return persistentSdDir != null;
  }

  private boolean ensurePersistentStorage() {
    return persistentSdDir != null || initPersistentStorage();
  }
  
  /**
   * For an external root of /x/files/ this gives /x/files/save/; once it is set, later calls
   * return the cached string without touching the disk.
   */
  public String getSaveDir() {
    if (saveDir == null && ensureExternalDir()) {
      saveDir = externalRoot + "save/";
      new File(saveDir).mkdirs();
    }
    
    return saveDir;
  }

  public String getWebDir() {
    // Builds on getSaveDir, so it is null exactly when the save directory is.
    if (webDir == null && getSaveDir() != null) {
      webDir = getSaveDir() + "web/";
      new File(webDir).mkdirs();
    }
    
    return webDir;
  }

  public String getCacheDir() {
    if (cacheDir == null && ensureExternalDir()) {
      cacheDir = externalRoot + "cache/";
      new File(cacheDir).mkdirs();
    }
    
    return cacheDir;
  }
  
  public String getVoiceDir() {
    if (voiceDir == null && getCacheDir() != null) {
      voiceDir = getCacheDir() + "voice/";
      new File(voiceDir).mkdirs();
    }
    
    return voiceDir;
  }
  
  public String getPicDir() {
    if (picDir == null && getCacheDir() != null) {
      picDir = getCacheDir() + "pic/";
      new File(picDir).mkdirs();
    }
    
    return picDir;
  }

  @Nullable
  public String getSdcardDir() {
    if (sdcardDir == null && ensureStorageRoot()) {
      sdcardDir = storageRoot;
      new File(sdcardDir).mkdirs();
    }

    return sdcardDir;
  }
  
  public String getCameraDir() {
    if (cameraDir == null && ensureStorageRoot()) {
      cameraDir = storageRoot + "camera/";
      new File(cameraDir).mkdirs();
    }

    return cameraDir;
  }

  public String getSdcardCacheDir() {
    if (sdcardCacheDir == null && ensureStorageRoot()) {
      sdcardCacheDir = storageRoot + "cache/";
      new File(sdcardCacheDir).mkdirs();
    }

    return sdcardCacheDir;
  }

  /**
   * Returns a file path, not a directory: the name temp inside the sdcard cache directory, with no
   * trailing slash.
   */
  public String getTempPath() {
    return getSdcardCacheDir() + "temp";
  }

  /**
   * Unlike the external getters, this shows no toast; it returns null only when getFilesDir
   * returns null.
   */
  public String getDataDir() {
    if (dataDir == null) {
      File file = context.getFilesDir();
      if (file != null) {
        dataDir = file.getPath() + "/data/";
        new File(dataDir).mkdirs();
      }
    }

    return dataDir;
  }

  public String getPersistentDir() {
    if (persistentDir == null && getDataDir() != null) {
      persistentDir = getDataDir() + "persistent/";
      new File(persistentDir).mkdirs();
    }
    
    return persistentDir;
  }
  
  public String getFilesDir() {
    if (filesRoot == null) {
      filesRoot = context.getFilesDir().getPath() + "/";
      if (filesRoot != null) {
        new File(filesRoot).mkdirs();
      }
    }
    
    return filesRoot;
  }

  public String getPersistentSdDir() {
    ensurePersistentStorage();
    return persistentSdDir;
  }

  /**
   * Copies the internal persistent directory to the external persistent folder when both resolve,
   * then calls DeviceUtils.restoreDeviceId with the given context even if no copy took place.
   */
  public void migrateStorage(Context context) {
    if (getPersistentDir() != null && getPersistentSdDir() != null) {
      FileUtils.copyDirectory(new File(getPersistentDir()), new File(getPersistentSdDir()));
    }
    DeviceUtils.restoreDeviceId(context);
  }
  
  /**
   * Posts to the main looper so that init methods running on any thread can show the toast; the
   * context field is read when the runnable runs.
   */
  private void showToast(@NonNull final String text) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (PathManager.this.context != null) {
          Toast.makeText(PathManager.this.context, text, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Each path field is null until its getter or init method resolves it.
   */
  private String externalRoot;
  private String saveDir;
  private String cacheDir;
  private String webDir;
  private String voiceDir;
  private String picDir;
  private String sdcardDir;
  private String cameraDir;
  private String sdcardCacheDir;
  private String dataDir;
  private String persistentDir;
  private String persistentSdDir;
  private String filesRoot;
  private String storageRoot;
  
  /**
   * Set through setContext; getters that build a root from it fail if it was never set.
   */
  private Context context;
}
