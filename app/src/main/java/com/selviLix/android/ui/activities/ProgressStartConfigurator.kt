/*
 * Implements Function1 so it can be passed as a ProgressParams lambda, and invoke forwards to the
 * empty configure.
 */
package com.selviLix.android.ui.activities

import com.github.razir.progressbutton.ProgressParams

internal object ProgressStartConfigurator : Function1<ProgressParams, Unit> {
    // Keeps the default progress settings
    fun configure(showProgress: ProgressParams) {
    }

    override fun invoke(p1: ProgressParams): Unit = configure(p1)
}
