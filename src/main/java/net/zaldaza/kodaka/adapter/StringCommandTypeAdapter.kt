/*
 * Returns each argument unchanged, ignoring the requested type.
 */
package net.zaldaza.kodaka.adapter

class StringCommandTypeAdapter : CommandTypeAdapter {

    override fun convert(arg: String, type: Class<*>): Any? {
        return arg
    }
}
