package com.talvovo.devotion.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

public class JsonLists {
  /**
   * Wraps the string in a reader and returns the elements built by creator, in order.
   */
  public static <T extends JsonSerializable> ArrayList<T> fromJson(String json, JsonSerializable.JsonCreator<T> creator) {
    StringReader jsonReader = new StringReader(json);
    return readList(new h.b.c.a0.a(jsonReader), creator);
  }

  public static <T extends JsonSerializable> ArrayList<T> readList(h.b.c.a0.a reader, JsonSerializable.JsonCreator<T> creator) {
    // store is a list
    ArrayList<T> bookmarkArray = new ArrayList<>();
    reader.a();
    // Loops while reader.A() is true; creator is called once per pass, between j() and u().
    while (reader.A()) {
      reader.j();
      bookmarkArray.add(creator.createFromJson(reader));
      reader.u();
    }
    reader.t();
    return bookmarkArray;
  }

  public static <T extends JsonSerializable> String toJson(Collection<T> collection) {
    StringWriter writer = new StringWriter();
    writeList(new h.b.c.a0.c(writer), collection);
    return writer.toString();
  }

  /**
   * Each item writes itself between q() and u(). An empty collection still gets the outer l() and
   * t() calls.
   */
  public static <T extends JsonSerializable> void writeList(h.b.c.a0.c jsonWriter, Collection<T> collection) {
    jsonWriter.l();
    for (T item : collection) {
      jsonWriter.q();
      item.writeToJson(jsonWriter);
      jsonWriter.u();
    }
    jsonWriter.t();
  }
}
