/*
 * Watches directory trees on a background daemon thread and passes each file create, delete or
 * modify event to the registered event dispatchers. registerAll walks a tree and registers every
 * directory with one WatchService, keeping each WatchKey mapped to its directory in watchedPaths.
 * The run loop blocks for signalled keys, resolves each event's name against that directory, and
 * registers newly created directories so their contents are watched too. Events reach listeners
 * only for directories registered this way, and the loop ends on interrupt or once no registered
 * directory remains valid.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.reflect.proxy.Multicaster;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDirectoryWatcher implements Runnable {
    private final WatchService watchService;
    // A map to keep watched file path and its registered WatchKey
    private Map<WatchKey, Path> watchedPaths = new HashMap<WatchKey, Path>();
    /**
     * Synchronized because addEventDispatcher and event dispatch can run on different threads; the
     * dispatcher field below is a proxy built over this list.
     */
    private List<IEventDispatcher<WatchEvent<Path>>> dispatchers = Collections.synchronizedList(new ArrayList<IEventDispatcher<WatchEvent<Path>>>());
    private IEventDispatcher<WatchEvent<Path>> dispatcher = Multicaster.newInstance(IEventDispatcher.class, dispatchers);

    public FileDirectoryWatcher() throws IOException {
        watchService = FileSystems.getDefault().newWatchService();
    }
    public void start(){
        // As a daemon thread, the watcher does not keep the JVM alive on its own.
        Thread thread = new Thread(this, "Plugin directory watcher");
        thread.setDaemon(true);
        thread.start();
    }

    public void addEventDispatcher(IEventDispatcher<WatchEvent<Path>> dispatcher){
        dispatchers.add(dispatcher);
    }

    public void registerAll(File top) throws IOException{
        registerAll(Paths.get(top.toURI()));
    }

    public void registerAll(Path top) throws IOException {
        // Registers every directory in the tree, including top, in preVisitDirectory; files need
        // no registration because a directory watch reports changes to its entries.
        Files.walkFileTree(top, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                registerDirectory(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void registerDirectory(Path path) throws IOException {
        // OVERFLOW is not requested, but the WatchService may deliver it anyway, which is why run
        // checks for it.
        WatchKey key =
            path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        watchedPaths.put(key, path);
    }

    @Override
    public void run(){
        while(true) {
            final WatchKey watchKey;
            try {
                // take blocks until a key is signalled; interrupting the thread ends the loop.
                watchKey = watchService.take();
            } catch (InterruptedException x) {
                return;
            }

            final Path parent = watchedPaths.get(watchKey);
            // A key missing from watchedPaths cannot be resolved to a directory, so its events are
            // not read.
            if (parent == null) {
                System.err.println("WatchKey not recognized!!");
                continue;
            }

            for (WatchEvent<?> watchEvent : watchKey.pollEvents()) {
                final WatchEvent.Kind<?> kind = watchEvent.kind();
                // Events may be lost or discarded.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }

                // The filename is the context of the event.
                @SuppressWarnings("unchecked")
                    WatchEvent<Path> event = (WatchEvent<Path>) watchEvent;
                final Path relative = event.context();
                // The event context is relative to the watched directory, so it is resolved
                // against parent to get the full path.
                final Path absolute = parent.resolve(relative);
                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    try {
                        // The new directory and its subtree are registered before the event is
                        // dispatched, so later changes inside it are also reported. NOFOLLOW_LINKS
                        // keeps symlinked directories from being walked.
                        if (Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS)) registerAll(absolute);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                dispatcher.dispatchEvent(event);
            }

            // reset the key
            boolean valid = watchKey.reset();
            if (!valid) {
                //remove the key from watch service if no longer valid
                watchedPaths.remove(watchKey);

                // all directories are inaccessible
                if (watchedPaths.isEmpty()) {
                    // Ends the thread once no registered directory remains valid.
                    break;
                }
            }
        }
    }
}
