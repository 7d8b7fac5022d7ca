/*
 * Used where a progress configurator is required but nothing needs customizing.
 */
package com.selviLix.android.ui.activities

import com.github.razir.progressbutton.ProgressParams

/** No-op [ProgressParams] configurator for `showProgress`. */
internal object NoOpProgressConfig : (ProgressParams) -> Unit {
    override fun invoke(showProgress: ProgressParams) = Unit
}
