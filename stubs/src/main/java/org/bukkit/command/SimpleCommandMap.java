// Stand-in for the Bukkit server API.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    private final Map<String, Command> commands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // Unlike Bukkit, ignores the fallback prefix and aliases; only the lowercased name gets
        // registered.
        return commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command) == null;
    }

    @Override
    public Command getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
