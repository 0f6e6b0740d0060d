/*
 * Wraps the analytics SDK behind one lazily created instance, reached through the top-level
 * umengAgent property. initialize configures the SDK from application startup: phone device type,
 * the log switch and automatic page collection. The two onEvent overloads pass either a single
 * string value or a map of attributes to MobclickAgent. The companion constants are event IDs for
 * callers to pass as eventId.
 */
package com.velrito.thirdparty.umeng

import android.app.Application
import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

val umengAgent: UmengAgent get() = UmengAgent.INSTANCE

class UmengAgent {

    /**
     * The nested object is initialized on first access, so the instance is built only when
     * INSTANCE is first read.
     */
    private object Singleton {
        val value = UmengAgent()
    }

    companion object {
        const val EVENT_PV_REG_NUM = "pv_reg_num"
        const val EVENT_PV_LOGIN = "pv_login"
        const val EVENT_INNER_NUM = "inner_num"
        const val EVENT_LIGHT_NUM = "light_num"
        const val EVENT_LIGHT_TIME = "light_time"
        const val EVENT_PIC_NUM = "pic_num"
        const val EVENT_PV_TEST_NUM = "pv_test_num"
        const val EVENT_PV_CLAS_INFO = "pv_clas_info"
        const val EVENT_PV_IN_INFO = "pv_in_info"
        const val EVENT_PV_PERS_INFO = "pv_pers_info"
        const val EVENT_TREE_NUM = "tree_num"
        const val EVENT_TREE_SQU_NUM = "tree_squ_num"
        const val EVENT_TREE_JOIN_NUM = "tree_join_num"

        val INSTANCE: UmengAgent = Singleton.value
    }

    fun initialize(context: Application, logEnabled: Boolean = false) {
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null)
        UMConfigure.setLogEnabled(logEnabled)
        // In AUTO mode, activity pages are recorded without manual page calls from this code.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    fun onEvent(context: Context, eventId: String, str: String) {
        MobclickAgent.onEvent(context, eventId, str)
    }

    /**
     * A map of attributes goes through onEventObject, so values other than strings can be attached
     * to the event.
     */
    fun onEvent(context: Context, eventId: String, map: Map<String, Any>) {
        MobclickAgent.onEventObject(context, eventId, map)
    }
}
