/*
 * Turns an API response into NativePageAnalytics and checks every field strictly. Any failed check
 * throws inside runCatching, so the caller gets null rather than a partial result.
 */
package ch.forwardslash.android.data

import java.time.LocalDate
import org.json.JSONObject

fun parseNativePageAnalytics(response: ApiResponse): NativePageAnalytics? = runCatching {
    require(response.isSuccess)
    // The body must hold ok exactly equal to true. A missing body or any other value fails.
    val root = response.body?.opt("ok") == true
    require(root)
    val data = response.body!!.getJSONObject("data")
    val byDayJson = data.getJSONArray("byDay")
    // Each date may appear only once. A repeated date makes the whole parse fail.
    val byDay = (0 until byDayJson.length()).map { index ->
        val day = byDayJson.getJSONObject(index)
        val date = day.opt("date") as? String ?: error("date")
        // Accepts only ten-character dates that parse and print back unchanged in ISO form.
        require(date.length == 10 && LocalDate.parse(date).toString() == date)
        PageDayViews(date, day.views("views"))
    }.also { require(it.map(PageDayViews::date).distinct().size == it.size) }
    val topReferersJson = data.getJSONArray("topReferers")
    val topReferers = (0 until topReferersJson.length()).map { index ->
        val entry = topReferersJson.getJSONObject(index)
        val referer = entry.opt("referer") as? String ?: error("referer")
        PageRefererViews(referer, entry.views("views"))
    }.also { require(it.map(PageRefererViews::referer).distinct().size == it.size) }
    val views = data.views("views")
    val uniques = data.views("uniques")
    // Unique visitors may never exceed total views.
    require(uniques <= views)
    NativePageAnalytics(views, uniques, data.views("avgDuration"), data.views("submissions"), byDay, topReferers)
}.getOrNull()

// Reads a non-negative whole number; fails on missing, fractional or negative values.
private fun JSONObject.views(name: String): Int {
    val number = opt(name) as? Number ?: error(name)
    val value = number.toInt()
    require(value >= 0 && value.toDouble() == number.toDouble())
    return value
}
