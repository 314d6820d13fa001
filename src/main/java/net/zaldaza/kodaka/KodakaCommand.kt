/*
 * A Bukkit Command registered under one label: it hands a call to a registered subcommand when the
 * first argument names one, else to the executor's onCommand with all arguments. The companion
 * builds a CommandMeta class's labels by prefixing each own label with each label of an annotated
 * enclosing class, recursively.
 */
package net.zaldaza.kodaka

import net.zaldaza.kodaka.annotation.CommandMeta

import org.bukkit.command.Command
import org.bukkit.command.CommandSender

class KodakaCommand(label: String, private val executor: KodakaExecutor) : Command(label) {

    override fun execute(sender: CommandSender, commandLabel: String, args: Array<String>): Boolean {
        if (args.isNotEmpty()) {
            // "team" followed by "create" runs the registered subcommand "team create" with the rest.
            val subcommandLabel: String = this.name + " " + args[0]
            if (this.executor.commands.containsKey(subcommandLabel)) {
                val subcommand: Command = this.executor.commandMap.getCommand(subcommandLabel)!!
                return subcommand.execute(sender, subcommandLabel, args.copyOfRange(1, args.size))
            }
        }
        // Empty args or an unknown first word arrive here untouched, e.g. "kplan 3 x" passes [3,
        // x].
        return this.executor.onCommand(sender, this, this.name, args)
    }

    companion object {
        // Create in Team, labelled team and t, gets "team create" and "t create".
        fun getHierarchicalLabel(clazz: Class<*>, labels: MutableList<String>): MutableList<String> {
            // The class must carry CommandMeta: a missing one gives null, which throws when stored
            // in this non-null val.
            val typeData: CommandMeta = clazz.getAnnotation(CommandMeta::class.java)
            val enclosingClass: Class<*>? = clazz.enclosingClass
            if (enclosingClass != null && enclosingClass.isAnnotationPresent(CommandMeta::class.java)) {
                for (parentLabel in getHierarchicalLabel(enclosingClass, arrayListOf())) {
                    for (label in typeData.label) {
                        labels.add("$parentLabel $label")
                    }
                }
            } else {
                labels.addAll(typeData.label)
            }
            return labels
        }
    }
}
