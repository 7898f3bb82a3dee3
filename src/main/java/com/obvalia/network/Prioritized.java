/*
 * Lets a pool entry report its priority; BackgroundTask's queue takes larger values first.
 */
package com.obvalia.network;

public interface Prioritized {
	public int getPriority();
}
