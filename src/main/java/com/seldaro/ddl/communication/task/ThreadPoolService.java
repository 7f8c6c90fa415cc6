/*
 * Runs every submitted task on one shared fixed pool of three threads, created along with the
 * class. Tasks beyond three wait in the pool's queue in the order they were submitted.
 */
package com.seldaro.ddl.communication.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The small thread pool that runs every network task.
 */
public class ThreadPoolService {
	private static final int POOL_SIZE = 3;
	private static final ThreadPoolService instance = new ThreadPoolService();
	private final ExecutorService mPool = Executors.newFixedThreadPool(POOL_SIZE);

	private ThreadPoolService() {
	}

	public static ThreadPoolService getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		mPool.execute(task);
	}
}
