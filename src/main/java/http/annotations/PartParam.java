package http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Part for {@linkplain Multipart multi-part} request.
 *
 * @see Multipart
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface PartParam {
    /**
     * The part encoding
     */
    String encoding() default "binary";
}
