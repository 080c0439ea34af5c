/*
 * Stand-in for Anko 0.10.8 (org.jetbrains.anko.support.v4, anko-support-v4-commons), which no
 * registry serves: the Fragment helpers this project calls (on androidx Fragments).
 */
@file:JvmName("SupportIntentsKt")
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import org.jetbrains.anko.browse
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(requireActivity(), T::class.java, params)

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = AnkoInternals.bundleOf(params)
    return this
}

fun Fragment.browse(url: String, newTask: Boolean = false): Boolean = requireActivity().browse(url, newTask)
