/*
 * Registers annotated command objects with the server's command map and sends each use of a label
 * to the handler method that fits it best. registerCommand scans an object's methods and stores
 * one CommandBinding under every label. It registers a KodakaCommand for any label the map lacks,
 * then recurses into nested classes. On each use, execute checks the CommandMeta permission, then
 * on a scheduler task picks an overload by sender type and argument count, converts arguments
 * through the adapters map and invokes the overload. Usage text is read from the same bindings, so
 * a label must be in commands before its usage is built.
 */
package net.zaldaza.kodaka

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Parameter

import net.zaldaza.kodaka.adapter.CommandTypeAdapter
import net.zaldaza.kodaka.adapter.NonNullableCommandTypeAdapter
import net.zaldaza.kodaka.annotation.CA
import net.zaldaza.kodaka.annotation.CPL
import net.zaldaza.kodaka.annotation.CommandMeta

import org.apache.commons.lang3.StringUtils
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandMap
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.SimplePluginManager
import org.bukkit.scheduler.BukkitRunnable

class KodakaExecutor(private val kodaka: Kodaka) : CommandExecutor {

    /**
     * Converters keyed by the exact declared parameter class; a parameter whose class has no entry
     * here stops that method from being chosen.
     */
    internal val adapters: MutableMap<Class<*>, CommandTypeAdapter> = hashMapOf()
    /**
     * Each label maps to the binding that handles it; labels from several classes can point into
     * the same map, and a later registration of a label replaces the earlier one.
     */
    internal val commands: MutableMap<String, CommandBinding> = hashMapOf()
    /**
     * Resolved once at construction, so building this executor throws when the plugin manager is
     * not a SimplePluginManager.
     */
    internal val commandMap: CommandMap = this.getCommandMap()

    fun registerCommand(command: Any) {
        // The command class must carry CommandMeta; without it the non-null assertion throws
        // before anything is registered.
        val typeData = command.javaClass.getAnnotation(CommandMeta::class.java)!!
        val methods = mutableListOf<Method>()
        for (method in command.javaClass.declaredMethods) {
            if (method.parameters.isNotEmpty()) {
                // Keeps methods whose first parameter can receive a Player, such as Player itself
                // or CommandSender; every other method, and every method with no parameters, is
                // ignored.
                if (method.parameters[0].type.isAssignableFrom(Player::class.java)) {
                    methods.add(method)
                }
            }
        }
        val commandBinding = CommandBinding(methods.toTypedArray(), command)
        for (label in KodakaCommand.getHierarchicalLabel(command.javaClass, arrayListOf())) {
            commands[label] = commandBinding
            // The binding is stored first because getCommandUsage reads it back through
            // commands[label]; an existing map entry is left in place and only the binding
            // changes.
            if (this.commandMap.getCommand(label) == null) {
                val kodakaCommand = KodakaCommand(label, this)
                kodakaCommand.usage = this.getCommandUsage(label)
                kodakaCommand.description = typeData.description
                this.commandMap.register(kodaka.plugin.name, kodakaCommand)
            }
        }
        // Register nested classes as subcommands
        if (typeData.subcommands) {
            for (clazz in command.javaClass.declaredClasses) {
                // Each declared class must have a constructor taking the outer instance, as an
                // inner class does; a class without one makes getDeclaredConstructor throw and
                // stops registration there.
                val constructor: Constructor<*> = clazz.getDeclaredConstructor(command.javaClass)
                this.registerCommand(constructor.newInstance(command))
            }
        }
    }

    fun execute(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        // Returning false for an unknown label lets the server fall back to its own usage
        // handling.
        val commandBinding = commands[label] ?: return false
        val typeData = commandBinding.command.javaClass.getAnnotation(CommandMeta::class.java)
        val commandToExecute = commandBinding.command
        if (typeData.permission.isNotEmpty()) {
            if (!sender.hasPermission(typeData.permission)) {
                // The type's own noPermissionMessage wins over the plugin-wide default whenever it
                // is non-empty.
                var noPermission = kodaka.noPermissionMessage
                if (typeData.noPermissionMessage.isNotEmpty()) {
                    noPermission = typeData.noPermissionMessage
                }
                sender.sendMessage(noPermission)
                return true
            }
        }
        // Overload selection, argument conversion and invocation all run inside this task, so they
        // happen after execute has already returned.
        val runnable = object : BukkitRunnable() {
            override fun run() {
                var catchAllMethod: Method? = null
                for (method in commandBinding.methods) {
                    val parameters = method.parameters
                    // Player-only overloads are passed over for consoles and other non-player
                    // senders.
                    if (Player::class.java.isAssignableFrom(parameters[0].type)) {
                        if (sender !is Player) {
                            continue
                        }
                    }
                    if (method.declaringClass != commandToExecute.javaClass) {
                        continue
                    }
                    // A two-parameter CA method that takes a String array is remembered as the
                    // fallback, but it still goes through the normal matching below.
                    if (
                        method.isAnnotationPresent(CA::class.java)
                        &&
                        method.parameterCount == 2
                    ) {
                        if (method.parameterTypes.contains(Array<String>::class.java)) {
                            catchAllMethod = method
                        }
                    }
                    // A method needs at least one argument for each parameter after the sender;
                    // surplus arguments are absorbed by its last parameter.
                    if (!(method.parameterCount - 1 <= args.size)) {
                        continue
                    }
                    // Skip this method when another one fits the sender or the arguments better
                    var shouldContinue = false
                    for (otherMethod in commandBinding.methods) {
                        if (method == otherMethod) {
                            continue
                        }
                        // Two cases skip this method. A Player sender skips a CommandSender
                        // overload when a Player overload has the same arity. Any sender skips a
                        // method whose arity does not match the arguments exactly when another
                        // method takes more parameters and has enough arguments for them.
                        if (
                            (method.parameterCount == otherMethod.parameterCount && method.parameters[0].type == CommandSender::class.java && sender is Player && otherMethod.parameters[0].type == Player::class.java)
                            ||
                            ((method.parameterCount - 1 != args.size && method.parameterCount < otherMethod.parameterCount && otherMethod.parameterCount - 1 <= args.size))
                        ) {
                            // Example: for args ["5"], a handler (sender) is skipped in favour of
                            // (sender, Int), since 0 differs from 1 and the other method needs
                            // exactly one argument.
                            shouldContinue = true
                            break
                        }
                    }
                    if (shouldContinue) {
                        continue
                    }

                    // The sender always fills the first parameter, and the remaining values are
                    // appended in parameter order.
                    val objects: MutableList<Any?> = arrayListOf(sender)
                    for (i in 1 until parameters.size) {
                        val parameter = parameters[i]
                        // A missing adapter ends the loop early, leaving objects short so the size
                        // check below rejects this method and the search goes on.
                        val commandTypeAdapter: CommandTypeAdapter = adapters[parameter.type] ?: break
                        // The last parameter takes the rest of the arguments joined by spaces: for
                        // args ["a","b","c"] and (sender, String, String), it gets "b c".
                        val arg: String = if (i == parameters.lastIndex) {
                            StringUtils.join(args, " ", i - 1, args.size)
                        } else {
                            args[i - 1]
                        }
                        try {
                            val converted: Any? = commandTypeAdapter.convert(arg, parameter.type)
                            // A null from a non-nullable adapter is turned into an exception so it
                            // goes through the same error path as a failed conversion.
                            if (converted == null && commandTypeAdapter is NonNullableCommandTypeAdapter) {
                                throw NullPointerException()
                            }
                            objects.add(converted)
                        } catch (e: Exception) {
                            // onException returning true means the adapter has already replied;
                            // either way the task ends and no other overload is tried.
                            if (!commandTypeAdapter.onException(e, sender, arg)) {
                                sender.sendMessage(ChatColor.RED.toString() + "An error occurred (" + e.message + "), please contact an administrator")
                            }
                            return
                        }
                    }
                    if (objects.size == parameters.size) {
                        method.invoke(commandToExecute, *objects.toTypedArray())
                        return
                    }
                }
                // Only reached when no overload was invoked; the catch-all receives the raw
                // arguments, otherwise the usage built at registration is shown.
                if (catchAllMethod != null) {
                    catchAllMethod.invoke(commandToExecute, sender, args)
                } else {
                    sender.sendMessage(ChatColor.RED.toString() + "Usage: " + command.usage)
                }
            }
        }
        // CommandMeta.async chooses between a worker thread and the main server thread; the
        // handler must cope with the thread it is given.
        if (typeData.async) {
            runnable.runTaskAsynchronously(kodaka.plugin)
        } else {
            runnable.runTask(kodaka.plugin)
        }
        // Always true once the label is bound, so the server never shows its own usage message;
        // failures are reported inside the task.
        return true
    }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        return this.execute(sender, command, label, args)
    }

    private fun getCommandMap(): CommandMap {
        val pluginManager = Bukkit.getPluginManager()
        if (pluginManager is SimplePluginManager) {
            // Reads the plugin manager's non-public commandMap field by reflection, because no
            // public getter is used here.
            val commandMapField: Field = pluginManager.javaClass.getDeclaredField("commandMap")
            commandMapField.isAccessible = true
            return commandMapField.get(pluginManager) as CommandMap
        }
        // Any other plugin manager implementation is rejected with an exception.
        throw NullPointerException()
    }

    private fun getCommandUsage(label: String): String {
        val commandBinding: CommandBinding = commands[label]!!
        val sb = StringBuilder("/").append(label)
        val argumentsByPosition: MutableMap<Int, CommandArguments> = hashMapOf()
        for (method in commandBinding.methods) {
            val parameters: Array<Parameter> = method.parameters
            for (i in 1 until parameters.size) {
                // Collects the distinct argument labels for each position across all overloads of
                // the label.
                val commandArguments: CommandArguments = argumentsByPosition.getOrDefault(i - 1, CommandArguments(arrayListOf()))
                val parameter: Parameter = parameters[i]
                // A CPL annotation overrides the reflected parameter name as the shown label.
                val argument: String = if (parameter.isAnnotationPresent(CPL::class.java)) {
                    parameter.getAnnotation(CPL::class.java).value
                } else {
                    parameter.name
                }
                if (!commandArguments.arguments.contains(argument)) {
                    commandArguments.arguments.add(argument)
                    argumentsByPosition[i - 1] = commandArguments
                }
            }
        }
        // Positions are filled from 0 upward without gaps, so counting up to the map size visits
        // each one; for (sender, String name) and (sender, Int amount, String reason) this gives
        // "/label <name/amount> <reason>".
        for (i in 0 until argumentsByPosition.size) {
            sb.append(" ").append("<").append(StringUtils.join(argumentsByPosition[i]?.arguments, "/")).append(">")
        }
        return sb.toString()
    }

    /**
     * Pairs the candidate handler methods with the instance they are invoked on.
     */
    inner class CommandBinding(val methods: Array<Method>, val command: Any)

    /**
     * Holds the labels already shown at one argument position; a label is added only once.
     */
    private inner class CommandArguments(val arguments: MutableList<String>)
}
