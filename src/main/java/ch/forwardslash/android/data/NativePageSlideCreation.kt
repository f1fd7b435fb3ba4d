/*
 * Supplies default slide configs for new slides and computes fractional ranks so a new slide sorts
 * directly after a chosen anchor. Ranks travel as decimal strings. They are validated, scaled by
 * 10^20 into exact integers for arithmetic, and formatted back to stripped plain strings. When the
 * gap after the anchor cannot hold a distinct integer midpoint, every row gets evenly spaced
 * ranks, and those replacements are returned with the new rank. The row helpers treat two rows as
 * the same when their fields match apart from rank and their ranks are numerically equal.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONObject

/**
 * Keyed by kind; each entry pairs a type with the config that nativePageSlideCreationDefault
 * returns.
 */
private val nativePageCreationDefaults = """{"text":{"type":"text","config":{"v":2,"kind":"text","layout":"left","slots":{"eyebrow":"","heading":"A thoughtful heading","text":"Add the details here.","cta":null},"role":"story","personalSlot":false}},"logos":{"type":"logostrip","config":{"v":2,"kind":"logos","layout":"row","slots":{"items":[{"title":"Company one"},{"title":"Company two"}]},"role":"logos"}},"testimonial":{"type":"testimonials","config":{"v":2,"kind":"testimonial","layout":"single","slots":{"items":[{"title":"Name","text":"Add the customer's words here.","meta":"Role"}]},"role":"proof"}},"video":{"type":"video","config":{"v":2,"kind":"video","layout":"framed","slots":{"text":"","media":{"kind":"video","url":"","source":"blob"}},"role":"media","autoplay":false,"controls":true,"personalSlot":false}},"photo":{"type":"media","config":{"v":2,"kind":"photo","layout":"full","slots":{"text":"","media":{"kind":"image","url":"","alt":"","focalX":50,"focalY":50}},"role":"media"}},"signup":{"type":"contact","config":{"v":2,"kind":"signup","layout":"center","slots":{"heading":"Get in touch","text":"","cta":{"label":"Sign up","target":{"kind":"form","value":""}}},"role":"action","fields":[{"key":"name","label":"Name","type":"text","required":true,"mapsTo":"contact.name"},{"key":"email","label":"Email","type":"email","required":true,"mapsTo":"contact.email"}],"successMessage":"Thank you for joining. We will be in touch soon.","createContact":true,"destinationEmail":""}},"email":{"type":"contact","config":{"v":2,"kind":"email","layout":"center","slots":{"heading":"Get in touch","text":"","cta":{"label":"Subscribe","target":{"kind":"form","value":""}}},"role":"action","fields":[{"key":"email","label":"Email","type":"email","required":true,"mapsTo":"contact.email"}],"successMessage":"You are on the list.","createContact":true,"destinationEmail":""}},"contact":{"type":"contact","config":{"v":2,"kind":"contact","layout":"split","slots":{"heading":"Get in touch","text":"","cta":{"label":"Send","target":{"kind":"form","value":""}}},"role":"action","fields":[{"key":"name","label":"Name","type":"text","required":true,"mapsTo":"contact.name"},{"key":"email","label":"Email","type":"email","required":true,"mapsTo":"contact.email"},{"key":"message","label":"Message","type":"textarea","required":false,"mapsTo":"none"}],"successMessage":"Thank you. We will be in touch.","createContact":false,"destinationEmail":""}},"book":{"type":"calendar","config":{"v":2,"kind":"book","layout":"split","slots":{"heading":"Choose a time","text":"Share a convenient way to book."},"role":"action","mode":"book","meetingTypeId":"","eventAt":null,"capacity":null,"timezone":"Australia/Sydney","successMessage":"Your booking is confirmed."}},"event":{"type":"event","config":{"v":2,"kind":"event","layout":"split","slots":{"heading":"Event details","text":""},"role":"action","mode":"rsvp","meetingTypeId":"","eventAt":null,"capacity":null,"timezone":"Australia/Sydney","successMessage":"Your place is confirmed."}},"closing":{"type":"footer","config":{"v":2,"kind":"closing","layout":"center","slots":{"heading":"Your company","text":""},"role":"closing","columns":[{"title":"Product","links":[{"label":"Overview","href":"/overview"}]},{"title":"Legal","links":[{"label":"Privacy","href":"/privacy"}]}],"legal":"","note":""}},"custom":{"type":"blocks","config":{"v":2,"kind":"custom","layout":"center","slots":{},"role":"free","blocks":[{"id":"heading","type":"heading","text":"Say the one thing that matters.","size":"display","align":"center"}]}},"code":{"type":"custom","config":{"v":2,"kind":"code","layout":"full","slots":{},"role":"free","html":"<p>Add custom content.</p>"}}}"""

/** Versioned default authored config for a newly created slide of the given kind. */
fun nativePageSlideCreationDefault(kind: String): JSONObject {
    require(kind in NATIVE_PAGE_CREATION_KINDS)
    // The whole string is parsed on every call, so each caller gets its own object and mutating it
    // never changes later defaults.
    return JSONObject(nativePageCreationDefaults).getJSONObject(kind).getJSONObject("config")
}

val NATIVE_PAGE_CREATION_KINDS = NATIVE_PAGE_KIND_STORAGE.keys.filterNot { it == "hero" }
/**
 * Scale factor that turns a rank with up to 20 decimal places into an integer, e.g. "1.5" becomes
 * 150000000000000000000.
 */
private val creationUnit = BigInteger.TEN.pow(20)
private val creationTwo = BigInteger.valueOf(2)
/**
 * 10^40 / 2 = 5·10^39, which is creationMax in scaled units; it serves as the virtual rank after
 * the last row and as the span that respace divides up.
 */
private val creationMid = BigInteger.TEN.pow(40).divide(creationTwo)
private val creationMax = BigDecimal("50000000000000000000")

/** Validates a positive decimal rank with at most 20 decimal places, below creationMax. */
fun nativePageCreationRank(value: String): BigDecimal {
    // Only plain digits with an optional fraction are accepted, so signs, exponents and whitespace
    // fail before parsing.
    require(value.length in 1..64 && value.matches(Regex("[0-9]+(?:\\.[0-9]+)?")))
    val rank = BigDecimal(value)
    // Scale is checked after stripping zeros, so "1.500" passes with scale 1, and an integer like
    // "100" strips to a negative scale and also passes.
    require(rank > BigDecimal.ZERO && rank < creationMax && rank.stripTrailingZeros().scale() <= 20)
    return rank
}

/**
 * toBigIntegerExact cannot fail here because validation limits the scale to 20.
 */
private fun creationScaled(value: String) =
    nativePageCreationRank(value).multiply(BigDecimal(creationUnit)).toBigIntegerExact()

/**
 * Inverse of creationScaled: 150000000000000000000 yields "1.5".
 */
private fun creationRankString(value: BigInteger) =
    BigDecimal(value, 20).stripTrailingZeros().toPlainString()

/** Computes a collision-free rank immediately after the anchor and respaces only when needed. */
fun nativePageSlideCreationRanks(
    rows: List<NativePageSlideRow>,
    anchorId: String,
): NativePageCreationRanks {
    // Ids must be unique because the returned map is keyed by id.
    require(rows.isNotEmpty() && rows.map { it.id }.distinct().size == rows.size)
    var ranks = rows.map { creationScaled(it.rank) }
    // Rows must arrive sorted by rank, with equal ranks ordered by ascending id; otherwise an
    // IllegalArgumentException is thrown.
    for (index in 1 until ranks.size) {
        require(ranks[index - 1] < ranks[index] ||
            (ranks[index - 1] == ranks[index] &&
                rows[index - 1].id < rows[index].id))
    }
    val anchor = rows.indexOfFirst { it.id == anchorId }
    require(anchor >= 0)
    // An anchor in last place uses creationMid as its upper neighbour, so the new rank falls
    // halfway to the maximum.
    val next = ranks.getOrElse(anchor + 1) { creationMid }
    // Floor of the average of a row's rank and its successor; for ranks "1" and "2" this gives
    // "1.5".
    fun midpoint(index: Int): BigInteger =
        ranks[index].add(ranks.getOrElse(index + 1) { creationMid }).divide(creationTwo)
    val first = midpoint(anchor)
    // A midpoint at or below the anchor means the gap is at most one scaled unit, so all rows are
    // respaced. For example, two rows both ranked "1" give a midpoint equal to the anchor.
    if (first <= ranks[anchor] || first >= next) ranks = respace(rows)
    // A midpoint already held by another row would collide, so the ranks are replaced by the
    // evenly spaced list.
    if (midpoint(anchor) in ranks) ranks = respace(rows)
    val rank = midpoint(anchor)
    val value = creationRankString(rank)
    // The formatted new rank must pass the same validation as stored ranks, else this throws.
    nativePageCreationRank(value)
    // The map covers every row in input order. Without respacing, its values are the original
    // ranks normalized, so "1.50" comes back as "1.5".
    return NativePageCreationRanks(
        value,
        rows.mapIndexed { index, candidate -> candidate.id to creationRankString(ranks[index]) }.toMap(),
    )
}

private fun respace(rows: List<NativePageSlideRow>): List<BigInteger> {
    // Only the row count matters. For three rows the step is 1.25·10^39 scaled, giving ranks
    // "12500000000000000000", "25000000000000000000" and "37500000000000000000".
    val step = creationMid.divide(BigInteger.valueOf(rows.size + 1L))
    return rows.indices.map { step.multiply(BigInteger.valueOf(it + 1L)) }
}

/**
 * Serializes the row's fields without rank, so rows that differ only in rank compare equal.
 */
internal fun creationRowAuthored(row: NativePageSlideRow): String {
    val fields = JSONObject(row.raw)
    fields.remove("rank")
    return nativePageSlideJson(fields)
}

/**
 * Ranks are compared numerically, so "1.5" and "1.50" match. An invalid rank on either row throws
 * instead of returning false.
 */
internal fun sameCreationRow(actual: NativePageSlideRow, expected: NativePageSlideRow) =
    creationRowAuthored(actual) == creationRowAuthored(expected) &&
        nativePageCreationRank(actual.rank).compareTo(nativePageCreationRank(expected.rank)) == 0
