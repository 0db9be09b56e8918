// Stand-in for the unnamed utility library's reflection helper (called as h.c.b.FieldReader): reads a
// private field of an object as declared on a given class.
package h.c.b;

import java.lang.reflect.Field;

public class FieldReader {
    private final Object target;
    private final Class<?> type;

    public FieldReader(Object target, Class<?> type) {
        this.target = target;
        this.type = type;
    }

    /**
     * The value of the named field, declared on the class given to the constructor.
     */
    public Object read(String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }
}
