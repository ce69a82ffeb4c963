// Stand-in for Capacitor's @CapacitorPlugin annotation: the plugin's name and its permission aliases.
package annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginName {
    String name();

    Permission[] permissions() default {};
}
