/*
 * Ties one plugin to one KodakaExecutor and a refusal message, and fills the executor's adapters
 * by class, String and Int first.
 */
package net.zaldaza.kodaka

import net.zaldaza.kodaka.adapter.CommandTypeAdapter
import net.zaldaza.kodaka.adapter.IntCommandTypeAdapter
import net.zaldaza.kodaka.adapter.StringCommandTypeAdapter

import org.bukkit.ChatColor
import org.bukkit.plugin.Plugin

class Kodaka(val plugin: Plugin) {

    var noPermissionMessage: String = ChatColor.RED.toString() + "You do not have permission to use this command"
    val executor: KodakaExecutor = KodakaExecutor(this)

    init {
        this.registerTypeAdapter(String::class.java, StringCommandTypeAdapter())
        // Int::class.java is primitive int, the type of a non-null Int handler parameter; an Int?
        // parameter compiles to Integer, a different key.
        this.registerTypeAdapter(Int::class.java, IntCommandTypeAdapter())
    }

    fun registerTypeAdapter(type: Class<*>, adapter: CommandTypeAdapter) {
        this.executor.adapters[type] = adapter
    }
}
