package com.brivetor.player.ui

import android.widget.TextView
import unnamed.BaseActivity

class MultiViewActivity : BaseActivity() {
    companion object {
        /** A tile's label gaining or losing focus (FocusChangeHandler). */
        @JvmStatic
        fun onLabelFocus(label: TextView, activity: MultiViewActivity, hasFocus: Boolean) {
        }
    }
}
