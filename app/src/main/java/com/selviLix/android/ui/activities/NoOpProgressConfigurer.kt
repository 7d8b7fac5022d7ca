package com.selviLix.android.ui.activities

import com.github.razir.progressbutton.ProgressParams

// Empty configuration block passed to showProgress
internal object NoOpProgressConfigurer : (ProgressParams) -> Unit {
    /**
     * Leaves every ProgressParams value at its default when given to showProgress.
     */
    override fun invoke(params: ProgressParams) {}
}
