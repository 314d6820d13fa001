package net.zaldaza.kodaka.annotation

/** The name that the usage shows for a handler parameter. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CPL(val value: String)
