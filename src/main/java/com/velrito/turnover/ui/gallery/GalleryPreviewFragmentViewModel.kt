/*
 * Holds the preview dialog's launch arguments in a SavedStateHandle.
 */
package com.velrito.turnover.ui.gallery

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class GalleryPreviewFragmentViewModel(val state: SavedStateHandle) : ViewModel()
