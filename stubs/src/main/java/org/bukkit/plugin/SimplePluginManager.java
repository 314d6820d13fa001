// Stand-in for the Bukkit server API.
package org.bukkit.plugin;

import org.bukkit.command.SimpleCommandMap;

public final class SimplePluginManager implements PluginManager {
    private final SimpleCommandMap commandMap;

    /**
     * Bukkit's also needs the Server.
     */
    public SimplePluginManager(SimpleCommandMap commandMap) {
        this.commandMap = commandMap;
    }
}
