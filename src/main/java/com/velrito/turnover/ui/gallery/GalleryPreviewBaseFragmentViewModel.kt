/*
 * Holds only the SavedStateHandle where the preview fragment keeps its model JSON.
 */
package com.velrito.turnover.ui.gallery

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class GalleryPreviewBaseFragmentViewModel(val state: SavedStateHandle) : ViewModel()
