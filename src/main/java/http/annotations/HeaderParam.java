package http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds a header to a request using parameter value.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface HeaderParam {
    /** The key of the header. */
    String value();

    /** Specifies whether a non-empty header value for the annotated method's argument may contain non-ASCII characters. */
    boolean allowUnsafeNonAsciiValues() default false;
}
