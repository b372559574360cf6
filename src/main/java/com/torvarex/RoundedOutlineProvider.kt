/*
 * Gives the view an outline covering its full width and height, with corner radius activity.dp(8)
 * converted to a float.
 */
package com.torvarex

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// 8dp 圆角轮廓
internal class RoundedOutlineProvider(private val activity: FamilyActivity) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, activity.dp(8).toFloat())
    }
}
