package chat.source

/**
 * Text of a CHAT_APP_FG alert: the package name of the chat app brought to the foreground, which
 * becomes the alert's content (and, through the note lookup, its app category).
 */
class TextHolder(val text: String)
