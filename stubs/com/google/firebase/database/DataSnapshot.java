// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of the value at one path.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The children in Firebase key order (integer keys first, numerically, then the rest as text). */
    public Iterable<DataSnapshot> getChildren() {
        if (value == null || !value.isJsonObject()) return Collections.emptyList();
        JsonObject object = value.getAsJsonObject();
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) keys.add(entry.getKey());
        Collections.sort(keys, ClassMapper.KEY_ORDER);
        List<DataSnapshot> children = new ArrayList<>(keys.size());
        for (String child : keys) children.add(new DataSnapshot(child, object.get(child)));
        return children;
    }

    /** The value mapped onto valueType, or null when nothing is stored here. */
    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.fromTree(value, valueType);
    }
}
