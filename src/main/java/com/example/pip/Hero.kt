/*
 * Playable heroes with display titles, saved by ordinal.
 */
package com.example.pip

enum class Hero(val title: String) {
    VOLTI("Volti"),
    LUMI("Lumi")
}
