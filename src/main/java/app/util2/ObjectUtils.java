package app.util2;

import java.util.Objects;

public final class ObjectUtils {

    /**
     * Returns the first parameter if it is not null, otherwise returns the {@code defaultObj}.
     * The {@code defaultObj} can't be null.
     *
     * @param wantedObj  the wanted object, maybe null.
     * @param defaultObj the default object, must not be {@code null}.
     * @param <T>        the object type.
     * @return the first parameter if it is not null, otherwise returns the {@code defaultObj}.
     */
    public static <T> T firstNonNull(final T wantedObj, final T defaultObj) {
        // defaultObj is checked only when wantedObj is null. A null default passes unnoticed while
        // wantedObj is non-null.
        return wantedObj != null ? wantedObj : Objects.requireNonNull(defaultObj, "defaultObj");
    }
}
