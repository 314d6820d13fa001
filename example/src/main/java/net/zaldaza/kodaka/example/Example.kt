// The example plugin on the Bukkit stand-in in stubs/: main() plays the server, reading command
// lines from standard input, "/" lines from a player without permissions, others from the console.
package net.zaldaza.kodaka.example

import net.zaldaza.kodaka.Kodaka
import net.zaldaza.kodaka.annotation.CA
import net.zaldaza.kodaka.annotation.CPL
import net.zaldaza.kodaka.annotation.CommandMeta

import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

@CommandMeta(label = ["team", "t"], description = "Manages teams", subcommands = true)
class TeamCommand {

    /**
     * Create instances reach this map through this@TeamCommand; re-creating a name replaces its
     * size but keeps its place in the listing order.
     */
    private val teams: MutableMap<String, Int> = linkedMapOf()

    fun list(sender: CommandSender) {
        sender.sendMessage("Teams: " + this.teams)
    }

    fun list(player: Player) {
        player.sendMessage("You are in no team")
    }

    @CA
    fun unknown(sender: CommandSender, args: Array<String>) {
        // Args [foo, bar] print "No team action foo bar".
        sender.sendMessage("No team action " + args.joinToString(" "))
    }

    /**
     * Answers to "team create" and "t create"; the console sender holds team.create,
     * PrintingPlayer never does.
     */
    @CommandMeta(label = ["create"], permission = "team.create", noPermissionMessage = "Only admins create teams")
    inner class Create {

        /**
         * Console line "t create red 3" reaches here as [red, 3] through KodakaCommand; size
         * depends on the Int adapter Kodaka registers.
         */
        fun create(sender: CommandSender, @CPL("team") name: String, size: Int) {
            this@TeamCommand.teams[name] = size
            sender.sendMessage("Created team $name for $size")
        }
    }
}

@CommandMeta(label = ["broadcast"], async = true)
class BroadcastCommand {

    fun broadcast(sender: CommandSender, times: Int, message: String) {
        // The thread name shows where the async command ran; a times of zero or less sends
        // nothing.
        repeat(times) { sender.sendMessage("[" + Thread.currentThread().name + "] " + message) }
    }
}

class Example : Plugin {

    override fun getName(): String = "Example"

    fun onEnable() {
        val kodaka = Kodaka(this)
        kodaka.executor.registerCommand(TeamCommand())
        kodaka.executor.registerCommand(BroadcastCommand())
    }
}

open class PrintingSender(private val permitted: Boolean) : CommandSender {

    override fun sendMessage(message: String) = println(message)

    override fun hasPermission(permission: String): Boolean = this.permitted
}

class PrintingPlayer : PrintingSender(false), Player

fun main() {
    // Registers the commands before the first line is dispatched.
    Example().onEnable()
    val player = PrintingPlayer()
    val console = PrintingSender(true)
    for (line in generateSequence(::readLine)) {
        val known: Boolean = if (line.startsWith("/")) {
            // A bare "/" leaves an empty label that the command map cannot find, so Unknown
            // command is printed.
            Bukkit.dispatchCommand(player, line.substring(1))
        } else {
            Bukkit.dispatchCommand(console, line)
        }
        // False only when no command matches the first word, whatever the command itself returns.
        if (!known) {
            println("Unknown command")
        }
    }
}
