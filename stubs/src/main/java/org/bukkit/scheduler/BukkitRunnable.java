// Stand-in for the Bukkit server API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    // The calling thread stands for the server thread.
    public void runTask(Plugin plugin) {
        run();
    }

    public void runTaskAsynchronously(Plugin plugin) {
        new Thread(this).start();
    }
}
