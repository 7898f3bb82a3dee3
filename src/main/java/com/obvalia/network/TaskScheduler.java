/*
 * Limits how many HttpTasks run at once. enqueue starts a task at once while fewer than
 * maxConcurrent are running, and otherwise queues it. Each task calls onTaskDone when it finishes
 * or is cancelled, which frees its slot and starts the next task, taking the high-priority queue
 * first and FIFO order within each queue. None of the collections is synchronized.
 */
package com.obvalia.network;

import java.util.HashSet;
import java.util.LinkedList;

public class TaskScheduler {
	private final int maxConcurrent;
	private final LinkedList<HttpTask> waitingQueue = new LinkedList<HttpTask>();
	private final LinkedList<HttpTask> priorityQueue = new LinkedList<HttpTask>();
	private final HashSet<HttpTask> runningTasks;

	public TaskScheduler(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
		runningTasks = new HashSet<HttpTask>(this.maxConcurrent);
	}

	public void enqueue(HttpTask task, boolean highPriority) {
		task.setScheduler(this);
		// With maxConcurrent of zero, every task is queued and never started.
		if (runningTasks.size() < maxConcurrent) {
			runningTasks.add(task);
			task.start();
		} else {
			if (highPriority) {
				priorityQueue.add(task);
			} else {
				waitingQueue.add(task);
			}
		}
	}

	public boolean removeQueued(HttpTask task) {
		return waitingQueue.remove(task) || priorityQueue.remove(task);
	}

	public void onTaskDone(HttpTask task) {
		// Only a task counted as running frees a slot, so reporting a queued or unknown task
		// starts nothing.
		if (runningTasks.remove(task)) {
			HttpTask nextTask = null;
			if (!priorityQueue.isEmpty()) {
				nextTask = priorityQueue.removeFirst();
			} else if (!waitingQueue.isEmpty()) {
				nextTask = waitingQueue.removeFirst();
			}
			if (nextTask != null) {
				runningTasks.add(nextTask);
				nextTask.start();
			}
		}
	}
}
