/*
 * Wraps the java.nio WatchService in Reactor fluxes that follow directory trees. watchForEvents
 * creates the service and registers every directory under the roots when it is called. On
 * subscription it starts a file-watcher thread that takes signalled keys, registers newly created
 * subdirectories and emits each event with a resolved path; cancelling interrupts the thread and
 * closes the service. watchFilesRecursively lists the current files and folds create and delete
 * events into that set, emitting the updated set after each event.
 */
package com.altatro.extensions.registration.service.configfile;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchEvent.Modifier;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

public class DirectoryWatcher {

  private static final Logger log = LoggerFactory.getLogger(DirectoryWatcher.class);

  /**
   * The path is the event's file name resolved against the directory whose key was signalled.
   */
  public record Event(Path path, Kind<?> kind) {
  }

  public static Flux<Event> watchForEvents(Path[] paths, Kind<?>... events) {
    return watchForEvents(paths, events, new Modifier[0]);
  }

  public static Flux<Event> watchForEvents(Path[] paths, Kind<?>[] events, Modifier[] modifiers) {
    try {
      WatchService watcher = FileSystems.getDefault().newWatchService();

      // If any registration fails, the service is closed first; an IOException then becomes an
      // error flux, while a RuntimeException propagates to the caller.
      try {
        for (Path path : paths) {
          // Files.walk includes the root itself, so the root and all its subdirectories are
          // registered.
          try (Stream<Path> walker = Files.walk(path)) {
            List<Path> dirs = walker.filter(Files::isDirectory).toList();
            for (Path dir : dirs) {
              dir.register(watcher, events, modifiers);
            }
          }
        }
      } catch (IOException | RuntimeException e) {
        watcher.close();
        throw e;
      }

      return Flux.create(sink -> {
        Thread thread = new Thread(() -> {
          try {
            while (true) {
              // take blocks until a key is signalled; interrupting the thread ends the loop and
              // completes the flux.
              WatchKey key = watcher.take();
              Path watchable = (Path) key.watchable();
              for (WatchEvent<?> event : key.pollEvents()) {
                // Event contexts are names relative to the watched directory, so they are resolved
                // against it.
                Path eventPath = watchable.resolve((Path) event.context());
                log.trace("Event: {} {}", event.kind(), event.context());
                if (Files.isDirectory(eventPath)) {
                  if (StandardWatchEventKinds.ENTRY_CREATE.equals(event.kind())) {
                    try {
                      // Registering a created directory keeps the watch recursive for files added
                      // to it later.
                      eventPath.register(watcher, events, modifiers);
                    } catch (IOException ioException) {
                      log.warn("Failed to watch directory: {}", eventPath, ioException);
                    }
                  } else if (StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind())) {
                    key.cancel();
                  }
                }
                // Every event is forwarded, including the events for directories.
                sink.next(new Event(eventPath, event.kind()));
              }
              // Without reset the key is not signalled again, and later events in that directory
              // are not delivered.
              key.reset();
            }
          } catch (InterruptedException interruptedException) {
            sink.complete();
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
          }
        });
        thread.setName("file-watcher");
        thread.start();

        // Cancelling interrupts the blocked take and releases the watch service.
        sink.onCancel(() -> {
          thread.interrupt();
          try {
            watcher.close();
          } catch (IOException ioException) {
            log.warn("Failed to close watcher", ioException);
          }
        });
      });
    } catch (IOException e) {
      return Flux.error(e);
    }
  }

  public static Flux<Set<Path>> watchFilesRecursively(Path... paths) {
    return watchFilesRecursively(paths, new Modifier[0]);
  }


  public static Flux<Set<Path>> watchFilesRecursively(Path[] paths, Modifier[] modifiers) {
    Flux<Event> events = DirectoryWatcher.watchForEvents(
        paths,
        new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY},
        modifiers);
    // The initial listing is taken after registration, so files created meanwhile are not missed;
    // failure to list cancels the watch, which closes its watch service, and returns an error flux.
    Set<Path> initial = new HashSet<>();
    try {
      for (Path path : paths) {
        initial.addAll(listFilesRecursively(path));
      }
    } catch (IOException e) {
      // onErrorComplete keeps an events flux that has already failed from being reported as an
      // unhandled error by this throwaway subscription.
      events.onErrorComplete().subscribe().dispose();
      return Flux.error(e);
    }

    // scan emits the initial set first, then the same mutable set after each event; modify events
    // leave it unchanged but still cause an emission.
    return events.scan(
        initial,
        (files, event) -> {
          log.trace("File-Event: {} {}", event.kind(), event.path);
          if (StandardWatchEventKinds.ENTRY_CREATE.equals(event.kind())) {
            // A created directory adds every file beneath it, including files that were already
            // inside it when it appeared.
            if (Files.isDirectory(event.path())) {
              try {
                files.addAll(listFilesRecursively(event.path()));
              } catch (IOException ioException) {
                log.warn("Failed to list files in directory: {}", event.path(), ioException);
              }
            } else {
              files.add(event.path());
            }
          } else if (StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind()) && !files.remove(event.path())) {
            files.removeIf(p -> p.getParent().equals(event.path()));
          }
          return files;
        }
    );
  }

  /**
   * Returns every non-directory entry under the path, including the path itself when it is a file.
   */
  private static Set<Path> listFilesRecursively(Path path) throws IOException {
    try (Stream<Path> walker = Files.walk(path)) {
      return walker.filter(f -> !Files.isDirectory(f)).collect(Collectors.toSet());
    }
  }
}
