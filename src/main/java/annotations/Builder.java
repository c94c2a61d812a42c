/*
 * Annotation kept at runtime on types, holding two strings that default to "build" and "with".
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Builder {
    String buildMethod() default "build";
    String withPrefix() default "with";
}
