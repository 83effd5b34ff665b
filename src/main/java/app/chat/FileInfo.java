package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A contact card shared in a chat message: the card's display name and phone number. */
public final class FileInfo {
    @NonNull
    public final String displayName;
    @Nullable
    public final String phoneNumber;

    public FileInfo(@NonNull String displayName, @Nullable String phoneNumber) {
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
    }
}
