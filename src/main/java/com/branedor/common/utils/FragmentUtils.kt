/*
 * Swaps fragments into a container through FragmentManager transactions, tagging each fragment,
 * and its back-stack entry when one is added, with the fragment class's simple name. The variants
 * differ in what they do around the replace: a shared element, slide or flip animations, or a
 * check that pops back to an existing entry first. Each commit allows state loss, so a transaction
 * made after the host saved its state still runs but may be lost on restore.
 */
package com.branedor.common.utils

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.branedor.common.R

object FragmentUtils {
    fun replaceFragmentShared(view: View, transitionName: String, container: Int,
                              fragment: Fragment, fragmentManager: FragmentManager,
                              addToBackStack: Boolean) {
        // The simple name serves as both tag and back-stack name, which is what lets
        // replaceFragment find or pop to an earlier instance.
        val simpleName = fragment.javaClass.simpleName
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.addSharedElement(view, transitionName)
        fragmentTransaction.replace(container, fragment, simpleName)
        if (addToBackStack) fragmentTransaction.addToBackStack(simpleName)
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun replaceFragment(container: Int, fragment: Fragment, fragmentManager: FragmentManager, addToBackStack: Boolean, move: Int = 0) {
        val simpleName = fragment.javaClass.simpleName
        var popped = false
        try {
            // Pops back to the newest entry with this name, keeping that entry, and returns false
            // if none exists; any exception is logged and treated as not popped.
            popped = fragmentManager.popBackStackImmediate(simpleName, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        if (!popped) {
            // If a fragment with this tag is already known to the manager, no transaction is made
            // and the passed instance is simply dropped.
            val existingFragment = fragmentManager.findFragmentByTag(simpleName)
            if (existingFragment == null) {
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(container, fragment, simpleName)
                if (addToBackStack) fragmentTransaction.addToBackStack(simpleName)
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    fun simpleReplaceFragment(container: Int = R.id.container, fragment: Fragment,
                              fragmentManager: FragmentManager, addToBackStack: Boolean,
                              useAnimation: Boolean = true, isSlide: Boolean = true) {
        val simpleName = fragment.javaClass.simpleName
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (useAnimation) {
            if (isSlide) {
                // Enter and exit apply when moving forward; the last two apply when this entry is
                // popped.
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,
                        R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.card_flip_right_in,
                        R.anim.card_flip_right_out, R.anim.card_flip_left_in,
                        R.anim.card_flip_left_out)
            }
        }
        fragmentTransaction.replace(container, fragment, simpleName)
        if (addToBackStack) fragmentTransaction.addToBackStack(simpleName)
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun replaceFragmentWithSideAnimation(container: Int, fragment: Fragment,
                                         fragmentManager: FragmentManager, addToBackStack: Boolean) {
        val simpleName = fragment.javaClass.simpleName
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        fragmentTransaction.replace(container, fragment, simpleName)
        if (addToBackStack) fragmentTransaction.addToBackStack(simpleName)
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun clearBackStack(fragmentManager: FragmentManager?) {
        if (fragmentManager != null) {
            // The count is read once and that many immediate pops are made, one per entry.
            var i = fragmentManager.backStackEntryCount
            while (i > 0) {
                fragmentManager.popBackStackImmediate()
                i--
            }
        }
    }
}
