package http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter marker read at runtime; both members may be omitted, and the encoding then defaults to
 * "binary".
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface UrlParam {
    /** The url value name */
    String value() default "";

    /**
     * The encoding of the argument value to the annotated method parameter
     */
    String encoding() default "binary";
}
