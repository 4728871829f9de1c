/*
 * Passes queued items to a consumer on one background task at a time. The task is started on
 * demand through the executor and ends as soon as the queue is empty. Callers only add items; each
 * add starts a new worker if none is running.
 */
package com.altatro.connector.utils;

import com.altatro.common.SetBlockingQueue;

import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.AsyncTaskExecutor;

public class AsyncItemProcessor<T> {
	private static final Logger log = LoggerFactory.getLogger(AsyncItemProcessor.class);
	/**
	 * Bounded at 50 entries; add returns whatever queue.add reports for the item.
	 */
	private final SetBlockingQueue<T> queue = new SetBlockingQueue<>(50);
	private final AsyncTaskExecutor asyncTaskExecutor;
	private final Consumer<T> consumer;
	private Future<?> worker;

	public AsyncItemProcessor(AsyncTaskExecutor asyncTaskExecutor, Consumer<T> consumer) {
		this.asyncTaskExecutor = asyncTaskExecutor;
		this.consumer = consumer;
	}

	public int getQueueSize() {
		return queue.size();
	}

	private class Worker implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				T item;
				synchronized (AsyncItemProcessor.this) {
					item = queue.poll();
					if (item == null) {
						worker = null;
						return;
					}
				}
				// The consumer runs outside the lock, so add never waits for an item to be
				// processed; consumer failures are logged and the loop takes the next item.
				try {
					consumer.accept(item);
				} catch (Throwable ex) {
					log.error("Exception while consuming {}", item, ex);
				}
			}
		}
	}

	/**
	 * Synchronized with the worker's end, so one worker runs at a time and an item added just as
	 * the worker exits starts a new one.
	 */
	public synchronized boolean add(T t) {
		boolean added = queue.add(t);
		if (worker == null || worker.isDone()) {
			log.trace("Starting new worker");
			worker = asyncTaskExecutor.submit(new Worker());
		}
		return added;
	}
}
