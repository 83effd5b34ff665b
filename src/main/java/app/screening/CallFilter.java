package app.screening;

import androidx.annotation.NonNull;

import call.screening.CallInfo;

/**
 * Filters are asked in turn; the first true stops the rest.
 */
public interface CallFilter {
    // Returns true when the call was handled; otherwise the default screening applies.
    boolean accept(@NonNull CallInfo callInfo);
}
