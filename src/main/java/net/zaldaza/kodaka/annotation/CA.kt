package net.zaldaza.kodaka.annotation

/** Marks the catch-all handler (sender, args: Array<String>), called when no other handler fits. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CA
