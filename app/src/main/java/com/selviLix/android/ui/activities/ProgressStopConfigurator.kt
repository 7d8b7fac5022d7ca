/*
 * Acts as a ProgressParams lambda through Function1, and invoke simply forwards to the empty
 * configure.
 */
package com.selviLix.android.ui.activities

import com.github.razir.progressbutton.ProgressParams

internal object ProgressStopConfigurator : Function1<ProgressParams, Unit> {
    // Keeps the default progress settings
    fun configure(progressParams: ProgressParams) {
    }

    override fun invoke(p1: ProgressParams): Unit = configure(p1)
}
