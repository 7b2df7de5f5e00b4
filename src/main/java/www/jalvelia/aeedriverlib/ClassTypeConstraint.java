package www.jalvelia.aeedriverlib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Class parameter that must be the given class or one of its subclasses, e.g.
 * Config.writeConfig(OutputStream, @ClassTypeConstraint(Config.class) Class Type).
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PARAMETER)
public @interface ClassTypeConstraint {
    /**
     * The class that the annotated parameter must be, or extend.
     */
    Class<?> value();
}
