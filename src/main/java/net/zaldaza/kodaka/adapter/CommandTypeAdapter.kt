package net.zaldaza.kodaka.adapter

import org.bukkit.command.CommandSender

interface CommandTypeAdapter {

    fun convert(arg: String, type: Class<*>): Any?

    /** Returns true when it has told the sender about the failed conversion itself. */
    fun onException(e: Exception, sender: CommandSender, arg: String): Boolean {
        return false
    }
}
