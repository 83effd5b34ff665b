package chat.source

/**
 * A chat message read from a messaging app, with the links found in its text. direction is 0
 * for a received message, 1 for a sent one and 2 when it cannot be told; timestamp is the
 * message's own wall-clock time in milliseconds.
 */
class ChatMessage(
    val sourcePackage: String,
    val timestamp: Long,
    val urls: List<String>,
    val direction: Int
)
