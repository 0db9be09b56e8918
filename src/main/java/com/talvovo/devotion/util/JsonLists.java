package com.talvovo.devotion.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

public class JsonLists {
  /**
   * Wraps the string in a reader and returns the elements built by creator, in order.
   */
  public static <T extends JsonSerializable> ArrayList<T> fromJson(String json, JsonSerializable.JsonCreator<T> creator) throws IOException {
    StringReader jsonReader = new StringReader(json);
    return readList(new com.google.gson.stream.JsonReader(jsonReader), creator);
  }

  public static <T extends JsonSerializable> ArrayList<T> readList(com.google.gson.stream.JsonReader reader, JsonSerializable.JsonCreator<T> creator) throws IOException {
    // store is a list
    ArrayList<T> items = new ArrayList<>();
    reader.beginArray();
    // Loops while reader.hasNext() is true; creator is called once per pass, between beginObject() and endObject().
    while (reader.hasNext()) {
      reader.beginObject();
      items.add(creator.createFromJson(reader));
      reader.endObject();
    }
    reader.endArray();
    return items;
  }

  public static <T extends JsonSerializable> String toJson(Collection<T> collection) throws IOException {
    StringWriter writer = new StringWriter();
    writeList(new com.google.gson.stream.JsonWriter(writer), collection);
    return writer.toString();
  }

  /**
   * Each item writes itself between beginObject() and endObject(). An empty collection still gets the
   * outer beginArray() and endArray() calls.
   */
  public static <T extends JsonSerializable> void writeList(com.google.gson.stream.JsonWriter jsonWriter, Collection<T> collection) throws IOException {
    jsonWriter.beginArray();
    for (T item : collection) {
      jsonWriter.beginObject();
      item.writeToJson(jsonWriter);
      jsonWriter.endObject();
    }
    jsonWriter.endArray();
  }
}
