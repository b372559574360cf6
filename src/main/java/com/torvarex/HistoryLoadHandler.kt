/*
 * Receives the loaded history events and an error, handled on the UI thread. A null error replaces
 * the shared event list and caches it as a JSON array string. The section is re-rendered in every
 * case.
 */
package com.torvarex

import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

import kotlin.jvm.internal.Ref

// 历史记录加载完成：成功时缓存事件列表，然后重新渲染
internal class HistoryLoadHandler(
    private val activity: FamilyActivity,
    private val allEvents: Ref.ObjectRef<List<JSONObject>>,
    private val historyCacheKey: String,
    private val listContainer: LinearLayout,
    private val expanded: Ref.BooleanRef,
    private val toggleBtn: TextView
) : (List<JSONObject>, String?) -> Unit {
    override fun invoke(events: List<JSONObject>, err: String?) {
        activity.runOnUiThread {
            if (err == null) {
                allEvents.element = events
                try {
                    val arr = JSONArray()
                    events.forEach { arr.put(it) }
                    // Cache write failures are swallowed, so the in-memory list still gets
                    // rendered.
                    activity.cachePut(historyCacheKey, arr.toString())
                } catch (e: Exception) {}
            }
            // After an error, allEvents keeps its earlier contents, and the render shows those.
            FamilyActivity.buildHistorySectionRender(listContainer, expanded, allEvents, activity, toggleBtn)
        }
    }
}
