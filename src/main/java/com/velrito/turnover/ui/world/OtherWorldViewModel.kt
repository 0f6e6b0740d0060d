/*
 * Holds the SavedStateHandle that OtherWorldActivity keeps its launch arguments in.
 */
package com.velrito.turnover.ui.world

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class OtherWorldViewModel(
    val state: SavedStateHandle
): ViewModel()
