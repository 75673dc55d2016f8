/*
 * Shows pages through a FragmentStatePagerAdapter that resumes only the current fragment. For each
 * position, the first fragment the superclass returns is destroyed and replaced by a newly
 * instantiated one.
 */
package com.alrara.school.diary.ui.adapter.base

import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/** Saves state only of top screen **/
abstract class StatelessFragmentPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragmentExists = ArrayList<Boolean>()

    override fun instantiateItem(container: ViewGroup, i: Int): Any {
        ensureFragmentsArraySize()

        val f = super.instantiateItem(container, i)

        // fragmentExists[i] is false on the first request for i, so that fragment goes to
        // destroyItem and a second is instantiated; later requests return the superclass's
        // fragment directly.
        if (fragmentExists[i]) {
            return f
        } else {
            destroyItem(container, i, f)
            fragmentExists[i] = true
            val f = super.instantiateItem(container, i)
            return f
        }
    }

    private fun ensureFragmentsArraySize() {
        // getCount() downTo 0 runs getCount() + 1 times, so each call appends that many false
        // entries.
        for (i in getCount() downTo 0) {
            fragmentExists.add(false)
        }
    }
}
