package norterex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A constant known by its name, as stored in data.
 */
public abstract class NamedConstant {

    private final String name;

    protected NamedConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The public static constant of {@code type} with that name, else null. */
    public static <T extends NamedConstant> T valueOf(String name, Class<T> type) {
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                try {
                    T value = type.cast(field.get(null));
                    if (value != null && value.getName().equals(name)) {
                        return value;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
