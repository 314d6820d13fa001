// Stand-in for the Bukkit server API.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String usage;
    private String description;

    /**
     * Usage, description start null; Bukkit's start as "/"+name and empty.
     */
    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
