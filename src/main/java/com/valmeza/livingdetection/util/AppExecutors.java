package com.valmeza.livingdetection.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared executors of the face check: networkIO runs its network and engine work off the main
 * thread.
 */
public class AppExecutors {

    private static volatile AppExecutors instance;
    private final ExecutorService networkIO = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "living-network-io");
        thread.setDaemon(true);
        return thread;
    });

    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    public Executor networkIO() {
        return networkIO;
    }
}
