package connections

import app.diagnostics.SdkLogger
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

class IpUtil {

    /**
     * IPv4 block ordered by its address only; the prefix takes no part in compareTo.
     */
    class CidrBlock : Comparable<CidrBlock?> {
        var address: InetAddress? = null
            private set
        var prefix: Int = 0
            private set

        constructor(address: InetAddress?, prefix: Int) {
            this.address = address
            this.prefix = prefix
        }

        constructor(ip: String?, prefix: Int) {
            try {
                address = InetAddress.getByName(ip)
                this.prefix = prefix
            } catch (e: UnknownHostException) {
                SdkLogger.errorWithTag(LTAG, "error parsing CIDR, $ip, $prefix, $e")
            }
        }

        override fun toString(): String {
            return address?.hostAddress + "/" + prefix +
                    "=" + networkAddress?.hostAddress + "..." + lastAddress?.hostAddress
        }

        override fun compareTo(other: CidrBlock?): Int {
            return addressToLong(address).compareTo(addressToLong(other?.address))
        }

        // First address of the block: the address with its host bits cleared
        val networkAddress: InetAddress?
            get() = longToAddress(addressToLong(address) and prefixMask(prefix))

        // Last address of the block: network address plus the block size minus one
        val lastAddress: InetAddress?
            get() {
                return longToAddress(
                    (addressToLong(address) and prefixMask(prefix)) + (1L shl 32 - prefix) - 1
                )
            }
    }

    companion object {
        const val LTAG = "IPUtil"

        /**
         * Convert address to long
         *
         * @param address IPv4 address as InetAddress
         * @return address as long, or zero if the input is null
         */
        private fun addressToLong(address: InetAddress?): Long {
            // Folds the bytes big-endian; masking with 0xFF stops negative bytes from
            // sign-extending.
            var r = 0L
            if (address != null) {
                address.address.forEach { b ->
                    r = r shl 8 or (b.toLong() and 0xFF)
                }
            }
            return r
        }

        /**
         * Convert long to IPv4 address
         *
         * @param address address as long
         * @return IPv4 address as InetAddress
         */
        private fun longToAddress(address: Long): InetAddress? {
            return try {
                val bs = ByteArray(4)
                var a = address
                for (i in bs.indices.reversed()) {
                    bs[i] = (a and 0xFF).toByte()
                    a = a shr 8
                }

                InetAddress.getByAddress(bs)
            } catch (e: UnknownHostException) {
                null
            }
        }

        fun previousAddress(address: InetAddress?): InetAddress? {
            return longToAddress(addressToLong(address) - 1)
        }

        fun nextAddress(address: InetAddress?): InetAddress? {
            return longToAddress(addressToLong(address) + 1)
        }

        // CIDR prefix length (0-32) to 32-bit network mask
        private fun prefixMask(bits: Int): Long {
            // The arithmetic shift brings in ones from the top: 24 gives 0xFFFFFF00, 0 gives 0 and
            // 32 gives 0xFFFFFFFF.
            return (-0x100000000L shr bits) and 0xFFFFFFFFL
        }

        /**
         * Convert IPv4 address range to CIDR blocks
         */
        @Throws(UnknownHostException::class)
        fun toCidrBlocks(start: InetAddress?, end: InetAddress?): List<CidrBlock>? {
            // Null if either end is null; an empty list if start is after end.
            return if (start == null || end == null) null else {
                val result = ArrayList<CidrBlock>()
                SdkLogger.debugWithTag(LTAG, "toCIDR(${start.hostAddress},${end.hostAddress})")
                var r0 = addressToLong(start)
                val r1 = addressToLong(end)
                while (r1 >= r0) {
                    // Find the shortest prefix at which r0 is still the first address of its
                    // block.
                    var p = 32
                    while (p > 0) {
                        val q = prefixMask(p - 1)
                        if (r0 and q != r0) {
                            break
                        }
                        p--
                    }
                    // Longest block that fits in the remaining count: 300 addresses give
                    // floor(log2 300) = 8, so /24.
                    val p1 =
                        (32 - floor(ln((r1 - r0 + 1).toDouble()) / ln(2.0))).toInt()
                    if (p < p1) {
                        p = p1
                    } // keep the block from running past the end of the range
                    result.add(CidrBlock(longToAddress(r0)?.hostAddress, p))
                    r0 += 2.0.pow((32 - p).toDouble()).toLong()
                }
                result
            }
        }
    }
}
