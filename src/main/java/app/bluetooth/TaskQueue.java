/*
 * Hands queued ActionRequest items, in arrival order, to a single current ActionRequest on a
 * background thread. enqueue, submit, setCurrent and setHandler each start a new thread that runs
 * drainQueue. The running flag, read and set under lock, lets only one thread drain while the
 * others return at once. With no current request, as after the no-argument constructor, items wait
 * until setCurrent or setHandler is called.
 */
package app.bluetooth;

import com.evvinia.lib.utility.ActionRequest;

public class TaskQueue {
    private ActionRequest current = null;
    private final Object lock = new Object();
    private java.util.ArrayList<ActionRequest> queue = new java.util.ArrayList<ActionRequest>();
    private boolean running = false;

    public TaskQueue() {
    }

    public TaskQueue(android.os.Handler posterI) {
        setHandler(posterI);
    }

    // Passes queued requests, oldest first, to the current request while it is ready;
    // only one worker drains the queue at a time.
    private void drainQueue() {
        synchronized (lock) {
            if (current == null) return;
            if (running) return;
            running = true;
        }
        try {
            while (true) {
                ActionRequest local = null;
                ActionRequest currentLocal = null;
                synchronized (lock) {
                    currentLocal = this.current;
                    if (queue.size() == 0) break;
                    local = queue.get(0);
                }
                // An item leaves the queue only after process returns. If process throws, the
                // catch ends this drain with that item still at the head, ready for the next
                // worker.
                if (currentLocal == null || !currentLocal.isReady()) break;
                currentLocal.process(local);
                synchronized (lock) {
                    if (queue.size() == 0) break;
                    queue.remove(0);
                }
            }
        } catch (Exception e) {
        } finally {
            synchronized (lock) {
                // Reset in finally, on every exit path, so a later enqueue or setCurrent can start
                // draining again.
                running = false;
            }
        }
    }

    private void startWorker() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                drainQueue();
            }
        }).start();
    }

    public void clear() {
        synchronized (lock) {
            queue.clear();
        }
    }

    public void enqueue(ActionRequest message) {
        synchronized (lock) {
            queue.add(message);
        }
        startWorker();
    }

    public void setCurrent(ActionRequest message) {
        synchronized (lock) {
            current = message;
        }
        startWorker();
    }

    public void setHandler(final android.os.Handler eventHandler) {
        setCurrent(new ActionRequest(0L, 0, "", eventHandler));
    }

    public void submit(final int id, final String msg) {
        enqueue(new ActionRequest(0L, id, msg, null));
    }

}
