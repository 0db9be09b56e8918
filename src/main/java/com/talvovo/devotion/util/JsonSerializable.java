/*
 * Objects write their own JSON fields; a JsonCreator reads one back.
 */
package com.talvovo.devotion.util;

public interface JsonSerializable {
  interface JsonCreator<T> {
    T createFromJson(com.google.gson.stream.JsonReader reader) throws java.io.IOException;
  }

  void writeToJson(com.google.gson.stream.JsonWriter writer) throws java.io.IOException;
}
