/*
 * Calls back with a tracked file's path whenever the file system reports that file as modified.
 * start registers each distinct parent directory once with a new watch service, maps every watch
 * key to the files it covers, and launches a daemon thread that blocks on the service and
 * dispatches events. stop interrupts that thread, closes the service and clears the key map.
 */
package com.altatro.connector.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileModificationWatcher {
	private static final Logger log = LoggerFactory.getLogger(FileModificationWatcher.class);

	private final Collection<Path> files;
	private WatchService watcher;
	private Thread thread;
	private final Consumer<Path> callback;
	private final Map<WatchKey, List<Path>> watchKeyToFile = new HashMap<>();

	private final WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[]{
		StandardWatchEventKinds.ENTRY_MODIFY,
	};

	private final ReentrantLock lock = new ReentrantLock();

	public FileModificationWatcher(Consumer<Path> callback, Collection<Path> files) {
		this.callback = callback;
		// Copied into a set, so a path listed twice still produces one callback per event.
		this.files = Set.copyOf(files);
	}

	public void start() throws IOException {
		this.lock.lock();
		try {
			watcher = FileSystems.getDefault().newWatchService();

			// Every path needs a parent directory, because grouping by a null parent throws
			// NullPointerException.
			for (Map.Entry<Path, List<Path>> entry : files.stream().collect(Collectors.groupingBy(Path::getParent)).entrySet()) {
				WatchKey watchKey = entry.getKey().register(watcher, events);
				watchKeyToFile.put(watchKey, entry.getValue());
			}

			thread = new Thread(this::run);
			thread.setName("file-watcher");
			thread.setDaemon(true);
			thread.start();
		} finally {
			this.lock.unlock();
		}
	}


	private void run() {
		while (!Thread.currentThread().isInterrupted() && watcher != null) {
			try {
				WatchKey key = watcher.take();
				List<Path> files = watchKeyToFile.get(key);
				if (files == null) {
					continue;
				}

				for (WatchEvent<?> event : key.pollEvents()) {
					if (StandardWatchEventKinds.ENTRY_MODIFY.equals(event.kind())) {
						// The event context is the file name relative to the watched directory, so
						// it is compared with each tracked file's last name element.
						Path modified = (Path) event.context();
						files.stream().filter(f -> f.getFileName().equals(modified)).forEach(callback);
					}
				}

				// reset returns false once the key is no longer valid, for example after the
				// directory is deleted, and watching then ends.
				if (!key.reset()) {
					return;
				}

			} catch (InterruptedException ex) {
				// Restores the interrupt flag that stop's interrupt cleared while take was
				// blocked, then exits the loop.
				Thread.currentThread().interrupt();
				return;
			} catch (Exception ex) {
				log.error("Error while watching files: %s. Stop watching now!".formatted(this.files.stream().map(f -> f.getFileName().toString()).collect(Collectors.joining(","))), ex);
				return;
			}
		}
	}


	public void stop() throws IOException {
		this.lock.lock();
		try {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}

			if (watcher != null) {
				watcher.close();
				watcher = null;
			}

			watchKeyToFile.clear();
		} finally {
			this.lock.unlock();
		}
	}
}
