/*
 * Sets only the item's checked flag; a position outside the menu makes getItem throw.
 */
package com.example.bottomnavigation.extension

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Marks the tab at the given position as the chosen one, without calling the listener.
 */
fun BottomNavigationView.active(position: Int) {
    menu.getItem(position).isChecked = true
}
