/*
 * Maps category names to nine-byte bit masks and turns a hex-encoded bit set back into the names
 * of every category whose mask it contains. CATEGORIES is built once, when the object is first
 * used, by passing each spaced hex literal through hexToBytes. findCategoryNames then decodes its
 * unspaced hex input and tests it against each mask in list order, so the names it returns follow
 * the order of CATEGORIES.
 */
package webfilter

object CategoryCatalog {

    /**
     * Pairs a name with its mask. findCategoryNames reads value by index, so byte i of the mask is
     * compared with byte i of the decoded input.
     */
    data class Category(
        val name: String,
        val value: ByteArray
    )

    /**
     * Order matters here: findCategoryNames filters this list without sorting, so names come back
     * in the order written. Each mask has a single bit set, and the masks advance one bit at a
     * time from 02 in the first byte through to 40 in the ninth. No two categories share a bit, so
     * any combination fits in one nine-byte value.
     */
    val CATEGORIES: List<Category> = listOf(
        Category("ads",                   hexToBytes("02 00 00 00 00 00 00 00 00")),
        Category("advice",                hexToBytes("04 00 00 00 00 00 00 00 00")),
        Category("alcohol",               hexToBytes("08 00 00 00 00 00 00 00 00")),
        Category("astrology",             hexToBytes("10 00 00 00 00 00 00 00 00")),
        Category("auto",                  hexToBytes("20 00 00 00 00 00 00 00 00")),
        Category("blogs",                 hexToBytes("40 00 00 00 00 00 00 00 00")),
        Category("business",              hexToBytes("80 00 00 00 00 00 00 00 00")),
        Category("computersandsoftware",  hexToBytes("00 01 00 00 00 00 00 00 00")),
        Category("drugs",                 hexToBytes("00 02 00 00 00 00 00 00 00")),
        Category("education",             hexToBytes("00 04 00 00 00 00 00 00 00")),
        Category("entertainment",         hexToBytes("00 08 00 00 00 00 00 00 00")),
        Category("filesharing",           hexToBytes("00 10 00 00 00 00 00 00 00")),
        Category("financial",             hexToBytes("00 20 00 00 00 00 00 00 00")),
        Category("food",                  hexToBytes("00 40 00 00 00 00 00 00 00")),
        Category("gambling",              hexToBytes("00 80 00 00 00 00 00 00 00")),
        Category("games",                 hexToBytes("00 00 01 00 00 00 00 00 00")),
        Category("government",            hexToBytes("00 00 02 00 00 00 00 00 00")),
        Category("hacking",               hexToBytes("00 00 04 00 00 00 00 00 00")),
        Category("hate",                  hexToBytes("00 00 08 00 00 00 00 00 00")),
        Category("health",                hexToBytes("00 00 10 00 00 00 00 00 00")),
        Category("hobbies",               hexToBytes("00 00 20 00 00 00 00 00 00")),
        Category("hosting",               hexToBytes("00 00 40 00 00 00 00 00 00")),
        Category("illegal",               hexToBytes("00 00 80 00 00 00 00 00 00")),
        Category("illegalactivities",     hexToBytes("00 00 00 01 00 00 00 00 00")),
        Category("im",                    hexToBytes("00 00 00 02 00 00 00 00 00")),
        Category("jobsearch",             hexToBytes("00 00 00 04 00 00 00 00 00")),
        Category("kids",                  hexToBytes("00 00 00 08 00 00 00 00 00")),
        Category("lifestyle",             hexToBytes("00 00 00 10 00 00 00 00 00")),
        Category("lingerie",              hexToBytes("00 00 00 20 00 00 00 00 00")),
        Category("marijuana",             hexToBytes("00 00 00 40 00 00 00 00 00")),
        Category("maturecontent",         hexToBytes("00 00 00 80 00 00 00 00 00")),
        Category("misc",                  hexToBytes("00 00 00 00 01 00 00 00 00")),
        Category("narcotics",             hexToBytes("00 00 00 00 02 00 00 00 00")),
        Category("narcoticsgeneral",      hexToBytes("00 00 00 00 04 00 00 00 00")),
        Category("news",                  hexToBytes("00 00 00 00 08 00 00 00 00")),
        Category("nudity",                hexToBytes("00 00 00 00 10 00 00 00 00")),
        Category("occult",                hexToBytes("00 00 00 00 20 00 00 00 00")),
        Category("onlinedating",          hexToBytes("00 00 00 00 40 00 00 00 00")),
        Category("onlinepay",             hexToBytes("00 00 00 00 80 00 00 00 00")),
        Category("onlinephotos",          hexToBytes("00 00 00 00 00 01 00 00 00")),
        Category("onlineshop",            hexToBytes("00 00 00 00 00 02 00 00 00")),
        Category("pets",                  hexToBytes("00 00 00 00 00 04 00 00 00")),
        Category("pharmacy",              hexToBytes("00 00 00 00 00 08 00 00 00")),
        Category("piracy",                hexToBytes("00 00 00 00 00 10 00 00 00")),
        Category("porn",                  hexToBytes("00 00 00 00 00 20 00 00 00")),
        Category("portals",               hexToBytes("00 00 00 00 00 40 00 00 00")),
        Category("radiomusic",            hexToBytes("00 00 00 00 00 80 00 00 00")),
        Category("realestate",            hexToBytes("00 00 00 00 00 00 01 00 00")),
        Category("religion",              hexToBytes("00 00 00 00 00 00 02 00 00")),
        Category("searchengines",         hexToBytes("00 00 00 00 00 00 04 00 00")),
        Category("sextoys",               hexToBytes("00 00 00 00 00 00 08 00 00")),
        Category("sexualcontent",         hexToBytes("00 00 00 00 00 00 10 00 00")),
        Category("sexualeducation",       hexToBytes("00 00 00 00 00 00 20 00 00")),
        Category("socialnetworks",        hexToBytes("00 00 00 00 00 00 40 00 00")),
        Category("society",               hexToBytes("00 00 00 00 00 00 80 00 00")),
        Category("sports",                hexToBytes("00 00 00 00 00 00 00 01 00")),
        Category("suicide",               hexToBytes("00 00 00 00 00 00 00 02 00")),
        Category("tabloids",              hexToBytes("00 00 00 00 00 00 00 04 00")),
        Category("timewasters",           hexToBytes("00 00 00 00 00 00 00 08 00")),
        Category("tobacco",               hexToBytes("00 00 00 00 00 00 00 10 00")),
        Category("travel",                hexToBytes("00 00 00 00 00 00 00 20 00")),
        Category("videos",                hexToBytes("00 00 00 00 00 00 00 40 00")),
        Category("weapons",               hexToBytes("00 00 00 00 00 00 00 80 00")),
        Category("webmail",               hexToBytes("00 00 00 00 00 00 00 00 01")),
        Category("webproxy",              hexToBytes("00 00 00 00 00 00 00 00 02")),
        Category("violentcartoons",       hexToBytes("00 00 00 00 00 00 00 00 04")),
        Category("parked",                hexToBytes("00 00 00 00 00 00 00 00 08")),
        Category("adsnetwork",            hexToBytes("00 00 00 00 00 00 00 00 10")),
        Category("trackers",              hexToBytes("00 00 00 00 00 00 00 00 20")),
        Category("internal",              hexToBytes("00 00 00 00 00 00 00 00 40")),
    )

    /**
     * Reads two hex digits per byte with no separators. For example, "0201" decodes to bytes 02
     * and 01, which contain the masks of ads (first byte 02) and computersandsoftware (second byte
     * 01), so the result is [ads, computersandsoftware]. Bytes beyond the ninth are never read. An
     * odd-length string parses its last single digit as a byte of its own, and any non-hex pair
     * makes toInt throw NumberFormatException.
     */
    fun findCategoryNames(hexString: String): List<String> {
        // Values from 80 to FF become negative through toByte. The mask bytes are built the same
        // way, so the sign-extended ints in the comparison below still line up bit for bit.
        val bytes = hexString.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()

        // A category matches when every bit of its mask is also set in the input. Bytes past the
        // end of a short input count as 0, so an empty string matches no category.
        return CATEGORIES.filter { category ->
            category.value.withIndex().all { (i, y) ->
                (bytes.getOrElse(i) { 0 }.toInt() and y.toInt()) == y.toInt()
            }
        }.map { it.name }
    }

    /**
     * Expects bytes separated by exactly one space, as in the CATEGORIES literals. A doubled or
     * leading space yields an empty token, and toInt then throws NumberFormatException. Because
     * CATEGORIES calls this during initialization, such an error would surface when
     * CategoryCatalog is first accessed.
     */
    fun hexToBytes(hex: String): ByteArray =
        hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
}
