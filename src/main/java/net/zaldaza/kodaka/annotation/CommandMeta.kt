/*
 * Class-level command settings kept at runtime so getAnnotation can read them; only label has no
 * default.
 */
package net.zaldaza.kodaka.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CommandMeta(
    val label: Array<String>,
    val description: String = "",
    val permission: String = "",
    val noPermissionMessage: String = "",
    val subcommands: Boolean = false,
    val async: Boolean = false
)
