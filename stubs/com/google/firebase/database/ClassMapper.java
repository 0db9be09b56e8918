// Part of the Firebase Realtime Database stand-in: maps objects to and from the stored JSON tree with Gson, the
// way the real client maps them: public fields and fields with public accessors, honouring @Exclude and
// @PropertyName. Lists are stored as objects keyed "0", "1", ...; nulls and empty objects are not stored.
package com.google.firebase.database;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Map;

final class ClassMapper {
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a), ib = asIndex(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    /**
     * Gson reads and writes the fields themselves and never calls get, is or set methods. So a
     * getter with no backing field is not stored, and any logic in accessors is bypassed. The real
     * client maps objects through those accessors and public fields.
     */
    private static final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes attributes) {
                    if (attributes.getAnnotation(Exclude.class) != null) return true;
                    Field field = field(attributes.getDeclaringClass(), attributes.getName());
                    if (field == null || Modifier.isPublic(field.getModifiers())) return false;
                    Method getter = accessor(field, "get", "is");
                    Method setter = accessor(field, "set");
                    return (getter == null || getter.getAnnotation(Exclude.class) != null) && setter == null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            })
            .setFieldNamingStrategy(new FieldNamingStrategy() {
                @Override
                public String translateName(Field field) {
                    PropertyName name = field.getAnnotation(PropertyName.class);
                    if (name == null) {
                        Method getter = accessor(field, "get", "is");
                        if (getter != null) name = getter.getAnnotation(PropertyName.class);
                    }
                    return name != null ? name.value() : field.getName();
                }
            })
            .create();

    private ClassMapper() {
    }

    private static Field field(Class<?> type, String name) {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** A public get/is/set accessor of the field, e.g. getVerseMeta for verseMeta. */
    private static Method accessor(Field field, String... prefixes) {
        String name = field.getName();
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : field.getDeclaringClass().getMethods()) {
            for (String prefix : prefixes) {
                if (method.getName().equals(prefix + suffix)
                        && method.getParameterTypes().length == (prefix.equals("set") ? 1 : 0)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Integer asIndex(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The stored form of value, or null when there is nothing to store. */
    static JsonElement toTree(Object value) {
        if (value == null) return null;
        // Java arrays are stored here like lists, while the real client refuses to serialize
        // arrays.
        return normalize(gson.toJsonTree(value));
    }

    private static JsonElement normalize(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) return element;
        JsonObject result = new JsonObject();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement child = normalize(array.get(i));
                if (child != null) result.add(String.valueOf(i), child);
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement child = normalize(entry.getValue());
                if (child != null) result.add(entry.getKey(), child);
            }
        }
        return result.size() == 0 ? null : result;
    }

    static <T> T fromTree(JsonElement tree, Class<T> type) {
        if (tree == null) return null;
        // Gson can fill a class that has no no-argument constructor, where the real client throws
        // a DatabaseException.
        return gson.fromJson(plain(tree), type);
    }

    /** Objects whose keys are all indexes, at least half of them used, read back as arrays. */
    private static JsonElement plain(JsonElement element) {
        if (!element.isJsonObject()) return element;
        JsonObject object = element.getAsJsonObject();
        int max = -1;
        boolean indexed = object.size() > 0;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            Integer index = asIndex(entry.getKey());
            if (index == null || index < 0) {
                indexed = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (indexed && max < 2 * object.size()) {
            JsonArray array = new JsonArray();
            for (int i = 0; i <= max; i++) {
                JsonElement child = object.get(String.valueOf(i));
                array.add(child == null ? null : plain(child));
            }
            return array;
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            result.add(entry.getKey(), plain(entry.getValue()));
        }
        return result;
    }
}
