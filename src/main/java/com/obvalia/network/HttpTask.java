/*
 * Base for one HTTP request that runs on the BackgroundTask pool and reports back on the main
 * thread. start wraps execute, which subclasses implement to fill response, in a BackgroundTask.
 * On completion the main-thread hook logs the exchange, then calls the task's callback, the global
 * callback and the TaskScheduler in that order, and posts an auth-failure event when the token is
 * invalid. A static weak map of live tasks lets cancelByTag find them, and cancel or
 * cancelFromScheduler detach a task from the pool and its scheduler.
 */
package com.obvalia.network;

import com.obvalia.utils.EnumHolder;
import de.greenrobot.event.EventBus;
import com.obvalia.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpTask {
    public interface TaskCallback {
        void onTaskFinished(HttpTask task);
    }

    /**
     * Weak keys let tasks nobody references drop out; the values are unused, so the map works as a
     * set for cancelByTag.
     */
    private static final WeakHashMap<HttpTask, Object> allTasks = new WeakHashMap<HttpTask, Object>();
    private static TaskCallback globalCallback;
    protected TaskCallback callback;

    private BackgroundTask runner;
    private Object tag;
    boolean enabled = true;
    private TaskScheduler scheduler;

    /**
     * Written by execute on a pool thread and read on the main thread after the work finishes.
     */
    public NetworkClient.HttpResult response;
    protected NetworkClient client;
    protected String url;
    protected JSONObject postData;
    protected LinkedHashMap<String, String> headers;
    /**
     * Time spent in execute alone, excluding time waiting in the queue.
     */
    public int durationMs;

    public HttpTask(String url, NetworkClient client, TaskCallback callback) {
        this(url, client, null, callback);
    }

    public HttpTask(String url, NetworkClient client, JSONObject post,
                    TaskCallback callback) {
        this.url = url;
        this.postData = post;
        this.url = url;
        this.callback = callback;
        // A null client falls back to the shared NetworkClient instance.
        if (client == null) {
            client = NetworkClient.getInstance();
        }
        this.client = client;
        // Registered at construction, so cancelByTag also reaches tasks that were created but
        // never started.
        allTasks.put(this, null);
    }

    /**
     * Tags are compared by identity, so an equal but distinct object matches nothing, and a null
     * tag selects every task that has no tag. Matches are gathered first because cancel removes
     * entries from allTasks while its key set would be iterated.
     */
    public static void cancelByTag(Object tag) {
        ArrayList<HttpTask> array = new ArrayList<HttpTask>();
        for (HttpTask task : allTasks.keySet()) {
            if (task.tag == tag) {
                array.add(task);
            }
        }
        if (!array.isEmpty()) {
            Logger.info("cancel task count: " + array.size());
            for (HttpTask task : array) {
                task.cancel();
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public HttpTask start() {
        // While a run is pending, later start calls start nothing new. After completion runner is
        // reset to null, so start can send the request again.
        if (runner == null) {
            // Re-adds the task because an earlier completion or cancel removed it.
            allTasks.put(this, null);
            runner = new BackgroundTask() {
                @Override
                protected void runInBackground() {
                    long start = System.currentTimeMillis();
                    HttpTask.this.execute();
                    durationMs = (int) (System.currentTimeMillis() - start);
                }

                @Override
                protected void onPostExecute() {
                    // cancel clears runner and a later start replaces it, so an outdated run ends
                    // here with no callbacks.
                    if (this == runner) {
                        allTasks.remove(HttpTask.this);
                        runner = null;
                        // With no response, nothing below runs: no callbacks and no scheduler
                        // notice, and tag and callback are kept.
                        if (response != null) {
                            if (response.success) {
                                if (Logger.isEnabled()) {
                                    Logger.debug("url: " + HttpTask.this.client.resolveUrl(HttpTask.this.url));
                                    if (postData != null) {
                                        Logger.debug("post data: " + postData.toString());
                                    }
                                    if (response.responseBody != null) {
                                        Logger.debug("resp: " + response.responseBody);
                                    }
                                }
                            } else {
                                // Failures are logged only for requests that carried a body.
                                if (postData != null) {
                                    Logger.warn("url: " + HttpTask.this.client.resolveUrl(HttpTask.this.url));
                                    try {
                                        Logger.warn("post data: " + postData.toString(4));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Logger.warn("errorCode: " + response.errorCode + ", errMsg: " + response.errorMessage()
                                            + ", resp: " + response.responseBody);
                                }
                            }

                            if (callback != null) {
                                Logger.debug("HttpTask onTaskFinish");
                                callback.onTaskFinished(HttpTask.this);
                            }

                            if (globalCallback != null) {
                                globalCallback.onTaskFinished(HttpTask.this);
                            }

                            // Frees this task's scheduler slot so the next queued task can start.
                            if (scheduler != null) {
                                scheduler.onTaskDone(HttpTask.this);
                            }

                            // Runs after the callbacks: an invalid token is posted as
                            // kEventAuthFail, with this task as the holder's value.
                            if (response.isTokenInvalid()) {
                                EnumHolder holder = new EnumHolder(NetworkEvent.kEventAuthFail);
                                holder.setValue(HttpTask.this);
                                EventBus.getDefault().post(holder);
                            }

                            // Drops caller references once the results have been delivered.
                            tag = null;
                            callback = null;
                        }
                    }
                }
            };
            runner.execute();
        }
        return this;
    }

    /**
     * Works whether or not the task has started. For a running task, clearing runner turns its
     * pending onPostExecute into a no-op. For a queued task, removeQueued drops it, and onTaskDone
     * frees a slot only if the scheduler counted the task as running.
     */
    public void cancel() {
        if (runner != null) {
            runner.cancel();
            runner = null;
        }
        allTasks.remove(this);
        tag = null;
        callback = null;
        if (scheduler != null) {
            scheduler.removeQueued(this);
            scheduler.onTaskDone(this);
        }
        onCancelled();
    }

    private void onCancelled() {
    }

    /**
     * Succeeds only while the task is still waiting in a scheduler queue; a running task is left
     * alone and false is returned. No slot is freed, since a queued task never held one.
     */
    public boolean cancelFromScheduler() {
        if (scheduler != null && scheduler.removeQueued(this)) {
            allTasks.remove(this);
            tag = null;
            callback = null;
            return true;
        }
        return false;
    }

    protected abstract void execute();
}
