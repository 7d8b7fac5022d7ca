package com.selviLix.android.managers

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.robolectric.Shadows.shadowOf

/** A resumed lifecycle owner, as a host screen hands to the SDK's managers. */
class TestOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    override val lifecycle: Lifecycle get() = registry
}

/** Runs the main looper until [arrived] gives a value (the managers call back on Main), at most 10 s. */
fun <T> awaitMain(arrived: () -> T?): T {
    val deadline = System.nanoTime() + 10_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        arrived()?.let { return it }
        check(System.nanoTime() < deadline) { "no callback within 10 s" }
        Thread.sleep(5)
    }
}
