// Stand-in server: the tick queue of the main thread and the async pool behind Bukkit's and Paper's schedulers.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private final PrintStream out;
    private final PriorityQueue<Job> queue = new PriorityQueue<>();
    private final Set<Job> running = new HashSet<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, body -> {
        Thread thread = new Thread(body, "StandIn async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private int ids;

    StandInScheduler(PrintStream out) { this.out = out; }

    /** Queues a main-thread task; it runs on the first tick at least one (and at least delay) ticks away. */
    synchronized Job later(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        Job job = new Job(plugin, body, period);
        job.due = tick + Math.max(1, delay);
        queue.add(job);
        return job;
    }

    synchronized Job async(Plugin plugin, Consumer<ScheduledTask> body) {
        Job job = new Job(plugin, body, 0);
        running.add(job);
        pool.execute(() -> {
            try {
                job.run();
            } finally {
                synchronized (this) {
                    running.remove(job);
                    notifyAll();
                }
            }
        });
        return job;
    }

    /** Waits up to 5 s for running async tasks, then runs the main-thread tasks due this tick, in order. */
    void tick() {
        long now;
        synchronized (this) {
            long end = System.currentTimeMillis() + 5000;
            try {
                // A real server's main thread never waits for async tasks; here each tick blocks
                // until they finish or the 5 s pass.
                while (!running.isEmpty() && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            now = ++tick;
        }
        for (Job job; (job = next(now)) != null; ) {
            job.run();
            synchronized (this) {
                if (job.period > 0 && !job.cancelled) {
                    job.due = now + job.period;
                    queue.add(job);
                }
            }
        }
    }

    private synchronized Job next(long now) {
        Job job = queue.peek();
        return job != null && job.due <= now ? queue.poll() : null;
    }

    /** Like Paper's shutdown, waits (up to 5 s) for running async tasks before stopping the threads. */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        queue.forEach(job -> job.cancelled |= job.plugin == plugin);
        running.forEach(job -> job.cancelled |= job.plugin == plugin);
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return later(plugin, t -> task.run(), 1, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return later(plugin, t -> task.run(), delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // As in Bukkit, a period of 0 becomes 1 tick; unlike Bukkit, which runs a task with a
        // negative period once, here that task repeats every tick.
        return later(plugin, t -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return async(plugin, t -> task.run()); }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return later(plugin, task, 1, 0).folia; }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return later(plugin, task, initialDelayTicks, Math.max(1, periodTicks)).folia;
    }

    /**
     * The location is ignored, and every region task joins the single main-thread queue.
     */
    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) { return run(plugin, task); }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return async(plugin, task).folia; }

    /** One task, seen by Bukkit callers as a BukkitTask and by Paper callers through {@link #folia}. */
    final class Job implements BukkitTask, Comparable<Job> {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        final int id;
        long due;
        volatile boolean cancelled;
        volatile boolean done;
        final ScheduledTask folia = new ScheduledTask() {
            @Override public Plugin getOwningPlugin() { return plugin; }
            @Override public boolean isCancelled() { return cancelled; }

            @Override
            public CancelledState cancel() {
                // A task cancelled while its body runs reports CANCELLED_BY_CALLER here, where
                // Paper reports RUNNING, or NEXT_RUNS_CANCELLED if the task repeats.
                CancelledState state = cancelled ? CancelledState.CANCELLED_ALREADY
                        : done ? CancelledState.ALREADY_EXECUTED : CancelledState.CANCELLED_BY_CALLER;
                cancelled = true;
                return state;
            }
        };

        Job(Plugin plugin, Consumer<ScheduledTask> body, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.id = ++ids;
        }

        void run() {
            if (cancelled) {
                return;
            }
            try {
                body.accept(folia);
            } catch (Throwable t) {
                out.println("SEVERE [" + plugin.getName() + "] Task #" + id + " generated an exception: " + t);
                t.printStackTrace(out);
            } finally {
                done = period <= 0;
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }

        @Override
        public int compareTo(Job other) {
            return due != other.due ? Long.compare(due, other.due) : Integer.compare(id, other.id);
        }
    }
}
