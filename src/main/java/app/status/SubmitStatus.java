package app.status;

/**
 * Ordinals follow declaration order, so reordering changes ordinal() values.
 */
public enum SubmitStatus {
	COMPLETE,
	START,
	SEND_FAIL,
	HTTP_ERROR,
	BAD_RESPONSE,
	INTERNAL_ERROR,
	CANCELED,
	NO_RESPONSE,
	BAD_QUERY,
}
