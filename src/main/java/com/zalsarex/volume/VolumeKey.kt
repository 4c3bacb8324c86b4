package com.zalsarex.volume

/** Pure decisions for the accessibility key service, kept off the framework. */
object VolumeKey {
    /**
     * Whether the accessibility service is switched on.
     *
     * Android can hold several services in the one string, as colon-separated
     * `package/component` pairs, and may write the component with its class path
     * shortened to start with a dot, so both forms are matched.
     */
    fun accessibilityEnabled(enabled: String?, packageName: String, serviceClass: String): Boolean =
        (enabled.orEmpty()).split(':').any { entry ->
            val (pkg, klass) = entry.split('/', limit = 2).let {
                it[0] to it.getOrElse(1) { "" }
            }
            pkg == packageName &&
                (if (klass.startsWith('.')) "$packageName$klass" else klass) == serviceClass
        }

    /** Whether this plugin has registered a key press yet. */
    fun status(seen: Boolean) = if (seen) {
        VolumeStatus("Working", true)
    } else {
        VolumeStatus("Press both to test", false)
    }
}
