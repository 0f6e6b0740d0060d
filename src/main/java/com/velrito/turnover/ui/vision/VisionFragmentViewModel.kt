/*
 * Empty ViewModel that only keeps the SavedStateHandle it is constructed with.
 */
package com.velrito.turnover.ui.vision

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class VisionFragmentViewModel(val state: SavedStateHandle) : ViewModel() {
}
