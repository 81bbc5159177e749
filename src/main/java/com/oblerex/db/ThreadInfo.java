package com.oblerex.db;

/**
 * The thread that opened a connection, and when.
 */
public class ThreadInfo {

    public final String threadName;
    public final long dbOpenTime = System.currentTimeMillis();

    public ThreadInfo(Thread thread) {
        threadName = thread.getName();
    }
}
