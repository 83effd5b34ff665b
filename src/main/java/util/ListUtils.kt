package util

import connections.IpUtil.CidrBlock

object ListUtils {
    /**
     * Puts the blocks in ascending address order and drops any block that lies inside an earlier
     * one, so the route gap walk sees ordered blocks without overlap.
     */
    fun prepare(blocks: MutableList<CidrBlock>) {
        blocks.sort()
        val iterator = blocks.iterator()
        var previous: CidrBlock? = null
        while (iterator.hasNext()) {
            val block = iterator.next()
            val prev = previous
            if (prev != null && toLong(block.lastAddress) <= toLong(prev.lastAddress)) {
                iterator.remove()
            } else {
                previous = block
            }
        }
    }

    private fun toLong(address: java.net.InetAddress?): Long =
        address?.address?.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) } ?: 0L
}
