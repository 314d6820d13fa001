/*
 * Turns an argument into an Int, null for text like "x" or for overflowing digits, and tells the
 * sender the argument is not a number.
 */
package net.zaldaza.kodaka.adapter

import org.bukkit.ChatColor
import org.bukkit.command.CommandSender

class IntCommandTypeAdapter : NonNullableCommandTypeAdapter {

    override fun convert(arg: String, type: Class<*>): Any? {
        return arg.toIntOrNull()
    }

    override fun onException(e: Exception, sender: CommandSender, arg: String): Boolean {
        sender.sendMessage(ChatColor.RED.toString() + arg + " is not a number")
        return true
    }
}
