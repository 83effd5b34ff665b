package http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Generic HTTP method, other than standard ones exposed by this library
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpMethod {
    /** The HTTP method name. */
    String method();

    /** A relative path of the endpoint. */
    String path() default "";

    /** Does this request have a body? */
    boolean hasBody() default false;
}
