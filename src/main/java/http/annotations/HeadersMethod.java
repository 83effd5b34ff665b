package http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds headers specified in the value to the request.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HeadersMethod {
    /** List of headers for a method. */
    String[] value();

    /** Specifies whether a non-empty header value for the annotated method's argument may contain non-ASCII characters. */
    boolean allowUnsafeNonAsciiValues() default false;
}
