/*
 * Base fragment that can take a layout resource id; the no-argument constructor passes 0, so no
 * layout is inflated by default. It requests runtime permissions through RxPermissions and
 * disposes the latest subscription in onDestroyView, so the callback stops firing once the view is
 * gone.
 */
package com.velrito.turnover.ui.basic

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable

open class BaseFragment : Fragment {
    constructor() : this(0)
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    private var permissionDisposable: Disposable? = null

    override fun onDestroyView() {
        super.onDestroyView()
        permissionDisposable?.dispose()
    }

    fun requestPermissions(permissions: Array<String>, callback: (success: Boolean) -> Unit) {
        val rxPermissions = RxPermissions(this)
        permissionDisposable = rxPermissions
            .request(*permissions)
            .subscribe { granted ->
                callback(granted)
            }
    }
}
