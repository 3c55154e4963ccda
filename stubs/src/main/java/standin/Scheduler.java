package standin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for the Paper scheduler: main-thread tasks wait in a queue that the host's thread runs,
 * async tasks and repeating timers run on a pool.
 */
final class Scheduler implements BukkitScheduler {

    private static final BukkitTask TASK = new BukkitTask() {
    };
    private static final ThreadFactory DAEMONS = runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    };

    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, DAEMONS);
    /** Main-thread and async tasks not yet finished; timers are not counted. */
    private final AtomicInteger pending = new AtomicInteger();

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        pending.incrementAndGet();
        mainQueue.add(task);
        return TASK;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        pending.incrementAndGet();
        async.execute(() -> {
            run(task);
            pending.decrementAndGet();
        });
        return TASK;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        async.scheduleAtFixedRate(() -> run(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return TASK;
    }

    /** Runs main-thread tasks on the calling thread until every task set going has finished, 30 s at most. */
    void settle() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        try {
            while (pending.get() > 0 && System.nanoTime() < deadline) {
                Runnable task = mainQueue.poll(5, TimeUnit.MILLISECONDS);
                if (task != null) {
                    run(task);
                    pending.decrementAndGet();
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    void shutdown() {
        async.shutdownNow();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }
}
