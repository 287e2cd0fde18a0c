// Stand-in (stubs/) for the server scheduler: sync tasks run when the server ticks (ticks advance only when asked, so
// runs repeat exactly); async tasks run at once on their own daemon thread.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> asyncThreads = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            if (owner == null) throw new IllegalArgumentException("Plugin cannot be null");
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, -1);
        Thread thread = new Thread(t::run, "standin-async-" + t.getTaskId());
        thread.setDaemon(true);
        thread.start();
        asyncThreads.add(thread);
        return t;
    }

    /** Waits up to ten seconds for the async tasks started so far to end, as a server does before it stops. */
    public void awaitAsyncTasks() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        for (Thread thread : asyncThreads) thread.join(Math.max(1, deadline - System.currentTimeMillis()));
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancel();
    }

    /** One server tick: every sync task that is due runs once, in the order it was scheduled. */
    void tick() {
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.nextRun > currentTick) continue;
            t.run();
            // A period of 0 runs only once here; Paper treats it as 1 and repeats the task every
            // tick.
            if (t.period > 0) t.nextRun += t.period;
            else t.cancel();
        }
        tasks.removeIf(Task::isCancelled);
    }
}
