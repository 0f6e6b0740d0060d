/*
 * Collects a gender and a birth date for the phone number passed to launch, then forwards all
 * three to RegisterProfileActivity. Three pickers hold the year, month and day. Each change to the
 * year or month rebuilds the day range through getDays, so the day count matches the chosen month.
 * The Next button starts disabled and is enabled once a gender tile is tapped. The phone number is
 * kept across recreation through the saved-state Bundle, and the default EventBus delivers a
 * finish event between onCreate and onDestroy.
 */
package com.velrito.turnover.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.isMobile
import com.velrito.turnover.common.extension.setColorSpan
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.CornerImageView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.TurnoverNumberPicker
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 注册-个人信息
 */
class RegisterInfoActivity : BaseActivity(), View.OnClickListener,
        NumberPicker.OnValueChangeListener {
    companion object {
        /**
         * Action string matched in onEventBus; when an Event carrying it arrives, this screen
         * closes.
         */
        const val EVENT_FINISH_REGISTER_PROFILE = "event_finish_register_profile"

        private const val EXTRA_REGISTER_PHONE = "extra_register_phone"

        fun launch(context: Context, phone: String) {
            val intent = Intent(context, RegisterInfoActivity::class.java)
            intent.putExtra(EXTRA_REGISTER_PHONE, phone)
            context.startActivity(intent)
        }

        /**
         * Labels for month picker values 1..12; index 0 is shown for value 1.
         */
        private val MONTHS = arrayOf("1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月",
                "10月", "11月", "12月")

    }

    /**
     * Null or empty here makes the Next click show a toast and stop.
     */
    private var registerPhone: String? = null
    private var gender = 1 // 1->男 2->女

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_info)
        // Saved state takes priority so a recreated activity keeps the phone number it was
        // launched with, not whatever the new intent holds.
        registerPhone = if (savedInstanceState != null) savedInstanceState.getString(EXTRA_REGISTER_PHONE) else intent.getStringExtra(EXTRA_REGISTER_PHONE)
        initView()
        initListener()

        // Paired with unregister in onDestroy; onEventBus receives events only while registered.
        EventBus.getDefault().register(this)
        umengAgent.onEvent(this, "pv_pers_info", "填写个人资料")
    }

    private fun initView() {
        // Stays disabled until a gender is chosen in onClick, even though gender already defaults
        // to 1.
        findViewById<TurnoverButton>(R.id.btn_next).isEnabled = false

        // 只能填一次
        val labelSubtitle = findViewById<TextView>(R.id.label_subtitle)
        val spanColor = SpannableString("*")
        spanColor.setColorSpan(ContextCompat.getColor(this, R.color.blue))
        labelSubtitle.append(spanColor)
        labelSubtitle.append(" 不可更改哦，请慎重填写")

        /*年份*/
        val years = getYears()
        val yearPicker = findViewById<TurnoverNumberPicker>(R.id.year_picker)
        yearPicker.setOnValueChangedListener(this)
        // Range is 1900 through the current calendar year, and displayedValues must cover exactly
        // this span.
        yearPicker.minValue = years.first()
        yearPicker.maxValue = years.last()
        yearPicker.displayedValues =
                years.map {
                    "${it}年"
                }.toTypedArray()
        // Starts at the year 2000, so the day range below is first built for January 2000.
        yearPicker.value = 2000

        /*月份*/
        val monthPicker = findViewById<TurnoverNumberPicker>(R.id.month_picker)
        monthPicker.setOnValueChangedListener(this)
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        monthPicker.displayedValues = MONTHS
        monthPicker.value = 1

        /*日期*/
        var days = getDays(yearPicker.value, monthPicker.value)
        val dayPicker = findViewById<TurnoverNumberPicker>(R.id.day_picker)
        dayPicker.minValue = days.first()
        dayPicker.maxValue = days.last()
        dayPicker.displayedValues =
                days.map {
                    "${it}日"
                }.toTypedArray()
        dayPicker.value = 1
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        findViewById<CornerImageView>(R.id.male).setOnClickListener(this)
        findViewById<CornerImageView>(R.id.female).setOnClickListener(this)
        findViewById<TurnoverButton>(R.id.btn_next).setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_REGISTER_PHONE, registerPhone)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.male -> {
                gender = 1
                findViewById<CornerImageView>(R.id.male).isSelected = true
                findViewById<CornerImageView>(R.id.female).isSelected = false
                // Either gender tap enables Next; nothing disables it again.
                findViewById<TurnoverButton>(R.id.btn_next).isEnabled = true
            }
            R.id.female -> {
                gender = 2
                findViewById<CornerImageView>(R.id.male).isSelected = false
                findViewById<CornerImageView>(R.id.female).isSelected = true
                findViewById<TurnoverButton>(R.id.btn_next).isEnabled = true
            }
            R.id.btn_next -> {
                // Rejects a missing number and any number that isMobile reports as not a mobile
                // number.
                if (registerPhone.isNullOrEmpty() || registerPhone?.isMobile() == false) {
                    toast("无效的手机号")
                    return
                }
                // 年 - 月 - 日
                val year = findViewById<TurnoverNumberPicker>(R.id.year_picker).value
                val month = findViewById<TurnoverNumberPicker>(R.id.month_picker).value
                val day = findViewById<TurnoverNumberPicker>(R.id.day_picker).value
                // Parts are not zero-padded, so February 5, 2000 becomes "2000-2-5".
                val birthday = "$year-$month-$day"
                RegisterProfileActivity.launch(this, registerPhone!!, gender, birthday)
            }
        }
    }

    /**
     * Only the year and month pickers have this listener; the day picker is just read when Next is
     * pressed.
     */
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        when (picker?.id) {
        // 月份
            R.id.month_picker -> {
                val year = findViewById<TurnoverNumberPicker>(R.id.year_picker).value
                var days = getDays(year, newVal)
                val dayPicker = findViewById<TurnoverNumberPicker>(R.id.day_picker)
                // NumberPicker rejects a min/max range wider than the current displayedValues, so
                // the labels are cleared before the range changes and set again afterwards.
                dayPicker.displayedValues = null
                // Resets the selected day to 1 on every month change, so a day that doesn't exist
                // in the new month can't stay selected.
                dayPicker.value = days.first()
                dayPicker.minValue = days.first()
                dayPicker.maxValue = days.last()
                dayPicker.displayedValues =
                        days.map {
                            "${it}日"
                        }.toTypedArray()
            }
        // 年
            R.id.year_picker -> {
                val month = findViewById<TurnoverNumberPicker>(R.id.month_picker).value
                var days = getDays(newVal, month)
                val dayPicker = findViewById<TurnoverNumberPicker>(R.id.day_picker)
                dayPicker.displayedValues = null
                // Same reset as for a month change: picking another year drops the day back to 1.
                dayPicker.value = days.first()
                dayPicker.minValue = days.first()
                dayPicker.maxValue = days.last()
                dayPicker.displayedValues =
                        days.map {
                            "${it}日"
                        }.toTypedArray()
            }
        }
    }

    /*获取年*/
    private fun getYears(): Array<Int> {
        // Upper bound of the year picker; it moves forward as the device clock advances.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        return (1900..year).toList().toTypedArray()
    }

    private fun getDays(year: Int, month: Int): Array<Int> {
        val calendar = Calendar.getInstance()
        // Calendar months are 0-based, so the picker's 1-based month used as the index points to
        // the following month, and day 0 rolls back to the last day of the chosen month. For
        // example, (2000, 2) resolves to Feb 29, 2000, giving 29 days, and (2001, 12) rolls to Dec
        // 31, 2001, giving 31 days.
        calendar.set(year, month, 0);
        val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        return (1..days).toList().toTypedArray()
    }

    /**
     * Delivered on the main thread, so finish() runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_FINISH_REGISTER_PROFILE -> {
                finish()
            }
        }
    }
}
