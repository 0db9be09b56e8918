package com.talvovo.devotion.util;

/**
 * Implementers write themselves to the writer; a matching JsonCreator builds instances back from
 * the reader.
 */
public interface JsonSerializable {
  interface JsonCreator<T> {
    T createFromJson(h.b.c.a0.a reader);
  }

  void writeToJson(h.b.c.a0.c writer);
}
