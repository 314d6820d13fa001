// Stand-in for the Bukkit server API.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;

public final class Bukkit {
    private static final SimpleCommandMap commandMap = new SimpleCommandMap();
    private static final SimplePluginManager pluginManager = new SimplePluginManager(commandMap);

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Unlike Bukkit, dispatches to a static map, not the Server.
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }
}
