/*
 * viewModels creates a ViewModel lazily from the activity's or fragment's own store with a
 * caller-given factory. The getXOrIntent functions read a screen argument from the
 * SavedStateHandle first, so it survives process recreation.
 */
package com.velrito.turnover.common.extension

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

typealias ViewModelLazy<VM> = androidx.lifecycle.ViewModelLazy<VM>

/**
 * The store lambda runs only on first access of the Lazy, so the property can be declared before
 * onCreate.
 */
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(
    noinline factoryProducer: () -> ViewModelProvider.Factory
): Lazy<VM> = ViewModelLazy(VM::class, { viewModelStore }, factoryProducer)

inline fun <reified VM : ViewModel> Fragment.viewModels(
    noinline factoryProducer: () -> ViewModelProvider.Factory
): Lazy<VM> = ViewModelLazy(VM::class, { viewModelStore }, factoryProducer)

/**
 * The value kept in the saved state, else the intent's extra, which is then kept in the state.
 */
fun getIntOrIntent(state: SavedStateHandle, key: String, intent: Intent): Int =
    state.get<Int>(key) ?: intent.getIntExtra(key, 0).also { state.set(key, it) }

/**
 * A missing extra yields false, which is stored too, so later calls skip the intent.
 */
fun getBooleanOrIntent(state: SavedStateHandle, key: String, intent: Intent): Boolean =
    state.get<Boolean>(key) ?: intent.getBooleanExtra(key, false).also { state.set(key, it) }
