package http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds headers to a request using parameter value.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface HeaderMapParam {
    /** Specifies whether a non-empty header value for the annotated method's argument may contain non-ASCII characters. */
    boolean allowUnsafeNonAsciiValues() default false;
}
