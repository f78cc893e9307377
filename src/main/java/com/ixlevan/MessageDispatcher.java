package com.ixlevan;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the events of the handlers one at a time on one worker thread. Each handler gets its own dispatcher
 * (its state, queue, deferred events and timers) from {@link #addHandler(SecureClient)}; all of them share
 * the worker of the dispatcher they came from. Each event runs to completion: the handler's
 * {@link RequestHandler#handleRequest(Hashtable)}, then its fallback when that returns false. Deferred
 * events are offered again after a state change.
 */
public class MessageDispatcher {

    /** The handler's state: 1 when idle, a value with bit 512 set while a session runs. */
    public volatile int state = 1;
    private final ScheduledExecutorService worker;
    private final LinkedList<Hashtable> queue = new LinkedList<>();
    private final LinkedList<Hashtable> deferred = new LinkedList<>();
    private final Map<String, ScheduledFuture<?>> timers = new HashMap<>();
    private SecureClient handler;

    public MessageDispatcher() {
        this(Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, MessageDispatcher.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }));
    }

    private MessageDispatcher(ScheduledExecutorService worker) {
        this.worker = worker;
    }

    /**
     * Gives the handler a dispatcher of its own on this dispatcher's worker.
     */
    public void addHandler(SecureClient client) {
        MessageDispatcher own = new MessageDispatcher(worker);
        own.handler = client;
        client.dispatcher = own;
    }

    /** Queues the event behind those waiting. */
    public void post(Hashtable event) {
        synchronized (queue) {
            queue.addLast(event);
        }
        worker.execute(this::runNext);
    }

    /** Queues the event ahead of those waiting. */
    public void postImmediately(Hashtable event) {
        synchronized (queue) {
            queue.addFirst(event);
        }
        worker.execute(this::runNext);
    }

    /** Keeps the event until the state changes. Called on the worker. */
    public void defer(Hashtable event) {
        deferred.addLast(event);
    }

    /** Offers the deferred events again, ahead of those waiting. Called on the worker. */
    public void release(SecureClient client) {
        synchronized (queue) {
            queue.addAll(0, deferred);
        }
        for (int i = 0; i < deferred.size(); i++) {
            worker.execute(this::runNext);
        }
        deferred.clear();
    }

    /** Cancels every timer. */
    public synchronized void reset() {
        for (ScheduledFuture<?> timer : timers.values()) {
            timer.cancel(false);
        }
        timers.clear();
    }

    /** Posts the event when the timer runs out, unless it is cancelled first. */
    public synchronized void startTimer(final String name, int millis, final Hashtable event) {
        cancelTimer(name);
        timers.put(name, worker.schedule(() -> {
            synchronized (MessageDispatcher.this) {
                timers.remove(name);
            }
            post(event);
        }, millis, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancelTimer(String name) {
        ScheduledFuture<?> timer = timers.remove(name);
        if (timer != null) {
            timer.cancel(false);
        }
    }

    /**
     * Waits until the worker has run every event posted before this call. Not for the worker itself.
     */
    public void flush() {
        try {
            worker.submit(() -> { }).get();
        } catch (Exception error) {
            Logger.getLogger(MessageDispatcher.class.getName()).log(Level.WARNING, null, error);
        }
    }

    private void runNext() {
        Hashtable event;
        synchronized (queue) {
            event = queue.pollFirst();
        }
        if (event == null) {
            return;
        }
        int before = state;
        try {
            if (!handler.handleRequest(event)) {
                handler.handleFallback(event);
            }
        } catch (Exception error) {
            Logger.getLogger(MessageDispatcher.class.getName()).log(Level.WARNING, null, error);
        }
        if (state != before && !deferred.isEmpty()) {
            release(handler);
        }
    }
}
