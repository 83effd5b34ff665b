/*
 * Defines call-blocking reasons as bit flags and converts between a combined integer code, a set
 * of reasons and a cursor text value.
 */
package app.contact2;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public enum BlockType {
    NOT_BLOCKED(0x0),
    GENERIC(0x1 << 0),
    SCAM(0x1 << 1),
    SPAM(0x1 << 2),
    HIDDEN(0x1 << 3),
    COUNTRY_BASED(0x1 << 4),
    NOT_CONTACT(0x1 << 5);

    private final int code;

    BlockType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static Set<BlockType> fromCode(final int blockingFlagCode) {
        final Set<BlockType> foundBlockTypes = new HashSet<>();

        for(BlockType type : BlockType.values()) {
            if(type.code != NOT_BLOCKED.code && (type.code & blockingFlagCode) != 0) {
                foundBlockTypes.add(type);
            }
        }

        if(foundBlockTypes.isEmpty()) {
            foundBlockTypes.add(NOT_BLOCKED);
        }

        return foundBlockTypes;
    }

    @NonNull
    public static BlockType fromCursorString(final String cursorString) {
        // Only the exact text "1" means GENERIC; null or any other text means NOT_BLOCKED.
        return cursorString != null && cursorString.equals("1")
                ? GENERIC
                : NOT_BLOCKED;
    }

    /**
     * ORs the codes together, so SCAM and SPAM give 6 and an empty set gives 0; NOT_BLOCKED alone
     * also gives 0.
     */
    public static int fromSet(@NonNull final Set<BlockType> blockTypes) {
        if(blockTypes.contains(NOT_BLOCKED)) {
            if(blockTypes.size() > 1) {
                throw new IllegalArgumentException("NOT_BLOCKED cannot be combined with other BlockTypes");
            }

            return 0;
        }

        int code = 0x0;

        for(BlockType type : blockTypes) {
            code |= type.getCode();
        }

        return code;
    }
}
