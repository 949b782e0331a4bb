package com.teltania.surveyors

/** Picker item that carries a value while displaying its label. */
internal data class LocalizedOption(val value: String, val label: String) {
    /**
     * Pickers show toString, so the label is displayed while value stays available.
     */
    override fun toString() = label
}
