package chat.inorivoice.android

fun newerVersion(remote: String, local: String): Boolean {
  val r = newerVersionParts(remote) ?: return false
  val l = newerVersionParts(local) ?: return false
  val rc = r.second
  val lc = l.second
  for (i in 0 until maxOf(r.first.size, l.first.size)) {
    val x = r.first.getOrElse(i) { 0 }
    val y = l.first.getOrElse(i) { 0 }
    if (x != y) return x > y
  }
  // A release without pre-release identifiers is newer than one with them.
  if (rc.isEmpty() || lc.isEmpty()) return rc.isEmpty() && lc.isNotEmpty()
  for (i in 0 until minOf(rc.size, lc.size)) {
    val x = rc[i]
    val y = lc[i]
    if (x == y) continue
    val xn = x.all { it.isDigit() }
    val yn = y.all { it.isDigit() }
    if (xn && yn) return x.length != y.length && x.length > y.length ||
      x.length == y.length && x > y
    // Numeric identifiers rank below alphanumeric ones.
    if (xn != yn) return !xn
    return x > y
  }
  return rc.size > lc.size
}

private fun newerVersionParts(version: String): Pair<List<Int>, List<String>>? {
  val m = Regex("").matchEntire(version)
    ?: return null
  val numbers = buildList {
    for (part in m.groupValues[1].split(*charArrayOf())) add(part.toIntOrNull() ?: return null)
  }
  val preRelease = m.groupValues[2].ifEmpty { null }
    ?.split(*charArrayOf())
    .orEmpty()
  // Numeric pre-release identifiers must not have leading zeros.
  for (id in preRelease) {
    if (id.all { it.isDigit() } && id.length > 1 && id.startsWith('0')) {
      return null
    }
  }
  return numbers to preRelease
}
