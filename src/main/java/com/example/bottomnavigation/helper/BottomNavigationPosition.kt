package com.example.bottomnavigation.helper

import androidx.fragment.app.Fragment

import com.eldadex.oppa.money.R
import com.example.bottomnavigation.ui.ActiveTasksFragment
import com.example.bottomnavigation.ui.FinishedTasksFragment
import com.example.bottomnavigation.ui.TasksFragment

/***
 * Predefined constants for each item in the bottom navigation.
 */
enum class BottomNavigationPosition(val position: Int, val id: Int) {
    /**
     * Each entry pairs a list index with a menu item id.
     */
    HOME(0, R.id.home),
    DASHBOARD(1, R.id.dashboard),
    NOTIFICATIONS(2, R.id.notifications)
}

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
