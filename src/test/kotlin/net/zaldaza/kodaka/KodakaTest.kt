/*
 * Drives Kodaka end to end through the stub Bukkit. One Kodaka, built once in the companion, gets
 * UUID and DayOfWeek adapters plus five annotated command classes. Each test types lines through
 * Bukkit.dispatchCommand and compares what a recording sender received. The stub's command map is
 * static, so all tests share these registrations. Plain senders pass every permission check and
 * players fail every one.
 */
package net.zaldaza.kodaka

import java.time.DayOfWeek
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import net.zaldaza.kodaka.adapter.CommandTypeAdapter
import net.zaldaza.kodaka.adapter.NonNullableCommandTypeAdapter
import net.zaldaza.kodaka.annotation.CA
import net.zaldaza.kodaka.annotation.CPL
import net.zaldaza.kodaka.annotation.CommandMeta

import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

open class RecordingSender(private val permitted: Boolean = true) : CommandSender {
    /**
     * Blocking, so a test can wait with poll for a message sent from another thread.
     */
    val messages: LinkedBlockingQueue<String> = LinkedBlockingQueue()

    override fun sendMessage(message: String) {
        this.messages.add(message)
    }

    override fun hasPermission(permission: String): Boolean = this.permitted
}

class RecordingPlayer : RecordingSender(false), Player

@CommandMeta(label = ["kwarp"], description = "Warps")
class Warp {
    fun warp(player: Player) = player.sendMessage("player warps")
    fun warp(sender: CommandSender, name: String) = sender.sendMessage("warp $name")
    fun warp(player: Player, @CPL("place") name: String) = player.sendMessage("player warps to $name")
    fun warp(sender: CommandSender, name: String, times: Int, note: String) = sender.sendMessage("$name $times $note")
}

@CommandMeta(label = ["kteam", "kt"], subcommands = true)
class Team {
    @CommandMeta(label = ["create"], permission = "kteam.create", noPermissionMessage = "no teams for you")
    inner class Create {
        fun create(sender: CommandSender, name: String) = sender.sendMessage("created $name")
    }
}

@CommandMeta(label = ["kadmin"], permission = "kadmin.use")
class Admin {
    fun run(sender: CommandSender) = sender.sendMessage(Thread.currentThread().name)

    @CA
    fun rest(sender: CommandSender, args: Array<String>) = sender.sendMessage("rest " + args.joinToString(","))
}

@CommandMeta(label = ["kasync"], async = true)
class Async {
    fun run(sender: CommandSender) = sender.sendMessage(Thread.currentThread().name)
}

@CommandMeta(label = ["kplan"])
class Plan {
    fun plan(sender: CommandSender, hours: Int, id: UUID) = sender.sendMessage("plan $hours $id")
    fun plan(sender: CommandSender, day: DayOfWeek) = sender.sendMessage("plan $day")

    @CA
    fun rest(sender: CommandSender, args: Array<String>) = sender.sendMessage("rest")
}

class KodakaTest {

    companion object {
        val kodaka: Kodaka = Kodaka(object : Plugin {
            override fun getName(): String = "Test"
        })
        val id: UUID = UUID(0, 1)

        init {
            // fromString throws on a malformed string rather than returning null, and the default
            // onException returns false, so the test expects the generic red error.
            kodaka.registerTypeAdapter(UUID::class.java, object : CommandTypeAdapter {
                override fun convert(arg: String, type: Class<*>): Any? = UUID.fromString(arg)
            })
            kodaka.registerTypeAdapter(DayOfWeek::class.java, object : NonNullableCommandTypeAdapter {
                // uppercase() is locale-independent, so "monday" matches MONDAY; an unmatched day
                // gives null, a failure for this adapter.
                override fun convert(arg: String, type: Class<*>): Any? = DayOfWeek.values().find { it.name == arg.uppercase() }

                override fun onException(e: Exception, sender: CommandSender, arg: String): Boolean {
                    sender.sendMessage("no such day $arg")
                    return true
                }
            })
            listOf(Warp(), Team(), Admin(), Async(), Plan()).forEach(kodaka.executor::registerCommand)
        }

        /**
         * A fresh permitted sender per call keeps messages to this line alone; the list is copied
         * right after dispatch, so output from another thread can be missed, hence the async test
         * polls.
         */
        fun type(line: String, sender: RecordingSender = RecordingSender()): List<String> {
            Bukkit.dispatchCommand(sender, line)
            return sender.messages.toList()
        }
    }

    @Test
    fun registersEveryLabelWithItsUsageAndDescription() {
        val warp = kodaka.executor.commandMap.getCommand("kwarp")!!
        // The first argument is called name in two overloads and place via @CPL in one, and either
        // joining order is accepted; times and note come only from the four-parameter overload.
        assertTrue(warp.usage in listOf("/kwarp <name/place> <times> <note>", "/kwarp <place/name> <times> <note>"), warp.usage)
        assertEquals("Warps", warp.description)
        assertEquals("/kt create <name>", kodaka.executor.commandMap.getCommand("kt create")!!.usage)
    }

    @Test
    fun runsTheHandlerThatFitsTheSenderAndTheArguments() {
        // A player with no arguments is expected to get warp(Player), the only overload taking
        // none.
        assertEquals(listOf("player warps"), type("kwarp", RecordingPlayer()))
        assertEquals(listOf("player warps to spawn"), type("kwarp spawn", RecordingPlayer()))
        assertEquals(listOf("warp spawn"), type("kwarp spawn"))
        // No overload takes two Strings, so the last String is expected to take the remaining
        // words: "spawn now" here, "at dawn" on the next line with times 2.
        assertEquals(listOf("warp spawn now"), type("kwarp spawn now"))
        assertEquals(listOf("spawn 2 at dawn"), type("kwarp spawn 2 at dawn"))
    }

    @Test
    fun runsTheSubcommandOfTheInnerClass() {
        assertEquals(listOf("created red"), type("kt create red"))
    }

    @Test
    fun refusesASenderWithoutThePermission() {
        assertEquals(listOf("no teams for you"), type("kteam create red", RecordingPlayer()))
        assertEquals(listOf(kodaka.noPermissionMessage), type("kadmin", RecordingPlayer()))
    }

    @Test
    fun reportsAFailedConversionAndRunsNothingElse() {
        // § plus c is the stub's ChatColor.RED; only the Int adapter's message is expected, not
        // Plan's catch-all.
        assertEquals(listOf("§cx is not a number"), type("kplan x $id"))
        // 3 converts, then UUID.fromString("bad") throws and the UUID adapter does not report it
        // itself.
        assertEquals(listOf("§cAn error occurred (Invalid UUID string: bad), please contact an administrator"), type("kplan 3 bad"))
    }

    @Test
    fun fallsBackToTheCatchAllElseToTheUsage() {
        assertEquals(listOf("rest a,b"), type("kadmin a b"))
        // A plain sender fits no warp overload without arguments and Warp has no catch-all, so the
        // red usage line is expected.
        assertEquals(listOf("§cUsage: " + kodaka.executor.commandMap.getCommand("kwarp")!!.usage), type("kwarp"))
    }

    @Test
    fun runsOnlyAnAsyncCommandOffTheDispatchingThread() {
        val here: String = Thread.currentThread().name
        assertEquals(listOf(here), type("kadmin"))
        val sender = RecordingSender()
        Bukkit.dispatchCommand(sender, "kasync")
        val thread: String? = sender.messages.poll(5, TimeUnit.SECONDS)
        assertTrue(thread != null && thread != here, thread)
    }

    @Test
    fun convertsWithTheCallersAdapters() {
        assertEquals(listOf("plan 3 $id"), type("kplan 3 $id"))
        assertEquals(listOf("plan MONDAY"), type("kplan monday"))
        // someday matches no day, so the adapter's own message is expected instead of Plan's
        // catch-all.
        assertEquals(listOf("no such day someday"), type("kplan someday"))
    }
}
