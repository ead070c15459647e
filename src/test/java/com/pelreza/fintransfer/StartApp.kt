package com.pelreza.fintransfer

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): opens the app as the launcher would, from the manifest's launcher intent,
 * and prints what the screen shows. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(launch.component!!.className) as Class<MainActivity>
        val screen = Robolectric.buildActivity(activity, launch).setup().get()
        println("${app.getString(R.string.app_name)}: ${screen.title}")
        show(screen.binding.root)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Button -> println("[${view.text}] " + if (view.isEnabled) "käytössä" else "ei käytössä")
            is TextView -> println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
