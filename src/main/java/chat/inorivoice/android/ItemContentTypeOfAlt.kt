/*
 * Returns contentType of items[i] for index i, throwing when i is out of range.
 */
package chat.inorivoice.android

import org.json.JSONObject

class ItemContentTypeOfAlt(
  private val contentType: (JSONObject) -> Any?,
  private val items: List<JSONObject>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
