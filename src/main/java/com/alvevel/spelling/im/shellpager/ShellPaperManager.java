/*
 * Keeps one cached ShellPaper per id for the signed-in user and mirrors the cache to a per-user
 * JSON file. It loads the file when created and again whenever the account record listener reports
 * completion. A save updates the cache at once, then one posted main-thread task writes the file
 * and notifies the change listeners, so several saves in a row cost a single write.
 */
package com.alvevel.spelling.im.shellpager;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.obvalia.utils.BaseRecord;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.Logger;
import com.obvalia.utils.PathManager;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellPaperManager implements BaseRecord.RecordListener {
    public interface ChangeListener {
        void onChanged();
    }

    public static ShellPaperManager getInstance() {
        // Holder-class idiom: the instance is created on the first call, which also loads the
        // file.
        return SingletonHolder.INSTANCE;
    }

    private ShellPaperManager() {
        // The field initializers for the cache and the listener list run before this body, so
        // loadFromFile can use them even though they are declared further down.
        AppServices.getAccountManager().addRecordListener(this);
        handler = new Handler(Looper.getMainLooper());
        loadFromFile();
    }

    @Override
    public void onComplete() {
        // The file path depends on the current user id, so the cache is cleared and refilled from
        // that user's file.
        shellPapers.clear();
        loadFromFile();
    }

    private void loadFromFile() {
        JSONObject object = FileUtils.readJsonObject(new File(getFilePath()), "utf-8");
        if (object != null) {
            JSONArray array = object.optJSONArray("shellpapers");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        ShellPaper paper = new ShellPaper();
                        paper.parse(item);
                        // An entry with a repeated id overwrites the earlier one; null items are
                        // skipped.
                        shellPapers.put(paper.getId(), paper);
                    }
                }
            }
        }
    }

    private void saveToFile() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < shellPapers.size(); i++) {
                array.put(shellPapers.valueAt(i).toJson());
            }
            object.put("shellpapers", array);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        FileUtils.writeJsonObject(object, new File(getFilePath()), "utf-8");
    }

    private String getFilePath() {
        // The user id is joined directly to the file name: data dir D and user 42 give D +
        // "42shellpaper.dat".
        return PathManager.getInstance().getDataDir() + AppServices.getAccountManager().getUserId() + "shellpaper.dat";
    }

    public ShellPaper getShellPaper(long uid) {
        // Callers get a new object, never the cached instance; an unknown id yields a default
        // paper with only the id set.
        ShellPaper paper = new ShellPaper();
        if (shellPapers.get(uid) != null) {
            paper.copyFrom(shellPapers.get(uid));
        }
        paper.setId(uid);
        return paper;
    }

    private boolean dirty;
    private void scheduleNotify() {
        // The dirty flag merges saves: three saves in one main-thread pass post one task. That
        // task clears the flag before writing, so later saves schedule again.
        if (!dirty) {
            dirty = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dirty = false;
                    saveToFile();
                    // CopyOnWriteArrayList lets a listener remove itself during this loop.
                    for (ChangeListener listener : listeners) {
                        listener.onChanged();
                    }
                }
            });
        }
    }

    public void saveShellPaper(ShellPaper paper) {
        // An existing entry is updated in place so the cached object stays the same, while a new
        // id stores the caller's object itself.
        if (shellPapers.get(paper.getId()) != null) {
            shellPapers.get(paper.getId()).copyFrom(paper);
        } else {
            shellPapers.put(paper.getId(), paper);
        }

        scheduleNotify();
    }

    private static class SingletonHolder {
        private static final ShellPaperManager INSTANCE = new ShellPaperManager();
    }

    private LongSparseArray<ShellPaper> shellPapers = new LongSparseArray<>();

    public void addListener(ChangeListener listener) {
        // A repeated registration is ignored, so each listener is called once per notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Handler handler;
}
