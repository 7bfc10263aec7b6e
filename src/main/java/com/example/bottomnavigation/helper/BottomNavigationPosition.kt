package com.example.bottomnavigation.helper

import androidx.appcompat.R

/***
 * Predefined constants for each item in the bottom navigation.
 */
enum class BottomNavigationPosition(val position: Int, val id: Int) {
    /**
     * Each entry pairs a list index with a menu item id.
     */
    HOME(0, R.id.home),
    DASHBOARD(1, com.eldadex.oppa.money.R.id.dashboard),
    NOTIFICATIONS(2, com.eldadex.oppa.money.R.id.notifications)
}
