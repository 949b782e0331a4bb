/*
 * Spinner listener that runs action on each selection and can ignore the first callback. The
 * first-call flag lives in a BooleanRef supplied by the caller, so whoever holds that reference
 * shares it.
 */
package com.teltania.surveyors

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener

import kotlin.jvm.internal.Ref.BooleanRef

internal class OnSelectItemListener(
    private val skipFirst: Boolean,
    private val first: BooleanRef,
    private val action: () -> Unit
) : OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Optionally ignore the first callback, which comes from the initial selection.
        if (skipFirst && first.element) {
            first.element = false
            return
        }
        // The flag is cleared even when skipFirst is false, so another listener sharing the same
        // flag will no longer skip.
        first.element = false
        action.invoke()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
