/*
 * Returns key(items[i]) for index i; an index past the list throws.
 */
package chat.inorivoice.android

import org.json.JSONObject

class ItemKeyOfAlt(
  private val key: (JSONObject) -> Any,
  private val items: List<JSONObject>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
