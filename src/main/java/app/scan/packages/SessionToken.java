/*
 * Pairs a caller-supplied timestamp with a random UUID created once at construction; both then
 * stay fixed.
 */
package app.scan.packages;

import java.util.UUID;

public class SessionToken {
	public final long timestamp;
	public final UUID sessionId;

	public SessionToken(final long timestamp) {
		sessionId = UUID.randomUUID();
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public UUID getSessionId() {
		return sessionId;
	}
}
