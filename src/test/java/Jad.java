import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** JAD attributes ("Name: value") that a test starts the MIDlet with, beside the built JAD's own. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Jad {
    /**
     * Each entry is one "Name: value" line that replaces the built JAD's line of the same name.
     * The annotation is kept at run time so it can be read by reflection.
     */
    String[] value();
}
