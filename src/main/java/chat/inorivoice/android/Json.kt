/*
 * Reads server JSON without throwing: each helper turns a missing or wrongly typed value into an
 * empty object or array, 0, "" or an empty list. Most readers come both as an extension and as a
 * plain call that takes the object first. The plain forms carry @JvmName because both forms would
 * otherwise compile to the same static JVM signature.
 */
package chat.inorivoice.android

import android.text.Html
import org.json.JSONArray
import org.json.JSONObject

// The JSON helpers the files call, in both the extension and the plain-call form where callers use
// both. Server rows stay org.json objects; a missing field reads as 0, "" or an empty list.

/** An RPC result or event payload as an object; anything that is not an object gives an empty one. */
fun jo(value: Any?): JSONObject = value as? JSONObject ?: JSONObject()

/**
 * An RPC result as an array; anything else gives an empty one, so callers can iterate without a
 * check.
 */
fun ja(value: Any?): JSONArray = value as? JSONArray ?: JSONArray()

/** Builds an object; a null value is kept as JSONObject.NULL rather than dropping the key. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, JSONObject.wrap(value)) } }

/**
 * optInt gives 0 for a missing or non-numeric field, so 0 stands for no id.
 */
fun JSONObject.id(key: String = "id"): Int = optInt(key)

@JvmName("idOf")
fun id(o: JSONObject, key: String = "id"): Int = o.id(key)

/** A string field; a missing or null field gives [default]. */
fun JSONObject.s(key: String, default: String = ""): String = if (isNull(key)) default else optString(key, default)

@JvmName("sOf")
fun s(o: JSONObject, key: String, default: String = ""): String = o.s(key, default)

fun txt(o: JSONObject, key: String): String = o.s(key)

fun bool(o: JSONObject, key: String): Boolean = o.optBoolean(key)

fun flag(o: JSONObject, key: String): Boolean = o.optBoolean(key)

/** The object elements of an array; other elements are skipped. */
fun JSONArray?.rows(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

@JvmName("rowsOf")
fun rows(a: JSONArray?): List<JSONObject> = a.rows()

fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key).rows()

@JvmName("rowsOf")
fun rows(o: JSONObject, key: String): List<JSONObject> = o.rows(key)

/**
 * A null array yields an empty list, so roles with no permission arrays start with no switches on.
 */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

@JvmName("stringsOf")
fun strings(a: JSONArray?): List<String> = a.strings()

fun JSONObject.permArray(key: String): List<JSONObject> = rows(key)

/**
 * Duplicate permission names collapse into one entry.
 */
fun JSONObject.permSet(key: String): Set<String> = optJSONArray(key).strings().toSet()

/** Message HTML as plain text. */
@JvmName("plainOf")
fun plain(html: String): String = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim()

/**
 * Same conversion as plain(html), with leading and trailing whitespace trimmed away.
 */
fun String.plain(): String = plain(this)

/** A file object's address: its url, with a path taken as one on the API origin; null without one. */
fun JSONObject.fileUrl(): String? = s("url").takeIf { it.isNotBlank() }?.let { if (it.startsWith("/")) apiOrigin + it else it }

/**
 * Example: a url of "/files/a.png" becomes apiOrigin + "/files/a.png", a full https url is kept,
 * and a blank or missing url gives null.
 */
@JvmName("fileUrlOf")
fun fileUrl(file: JSONObject): String? = file.fileUrl()
