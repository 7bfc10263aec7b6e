@file:JvmName("BottomNavigationPositionKt")

package com.example.bottomnavigation.helper

import androidx.fragment.app.Fragment

import com.example.bottomnavigation.ui.ActiveTasksFragment
import com.example.bottomnavigation.ui.FinishedTasksFragment
import com.example.bottomnavigation.ui.TasksFragment

/**
 * Gets the [BottomNavigationPosition] associated with the [MenuItem.getItemId] of a menu item.
 */
fun findNavigationPositionById(id: Int): BottomNavigationPosition = when (id) {
    // Ids that match no position fall back to HOME.
    BottomNavigationPosition.HOME.id -> BottomNavigationPosition.HOME
    BottomNavigationPosition.DASHBOARD.id -> BottomNavigationPosition.DASHBOARD
    BottomNavigationPosition.NOTIFICATIONS.id -> BottomNavigationPosition.NOTIFICATIONS
    else -> BottomNavigationPosition.HOME
}

/**
 * Gets the fragment associated with the given [BottomNavigationPosition] .
 */
fun BottomNavigationPosition.createFragment(): Fragment {

    // The when covers every enum entry, so a new position will not compile until it has a fragment
    // here.
    return when (this) {
        BottomNavigationPosition.HOME -> {
            TasksFragment.newInstance()
        }
        BottomNavigationPosition.DASHBOARD -> {
            FinishedTasksFragment.newInstance()
        }
        BottomNavigationPosition.NOTIFICATIONS -> {
            ActiveTasksFragment.newInstance()
        }
    }
}

/**
 * Gets the tag associated with the given [BottomNavigationPosition] .
 */
fun BottomNavigationPosition.getTag(): String {
    // Each tag comes from the same fragment class that createFragment builds for that position.
    return when (this) {
        BottomNavigationPosition.HOME -> TasksFragment.TAG
        BottomNavigationPosition.DASHBOARD -> FinishedTasksFragment.TAG
        BottomNavigationPosition.NOTIFICATIONS -> ActiveTasksFragment.TAG
    }
}
