// A small replacement written for this project for an outside library (package
// com.google.common.io.protocol) that cannot be had here.
package com.google.common.io.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One protocol buffer message of a given {@link ProtoBufType}, read from and written to the
 * protocol buffer wire format: varints for integers and bools, little-endian fixed64 for doubles,
 * fixed32, and length-delimited strings and nested messages. Fields are written in field-number
 * order, so equal messages give equal bytes.
 */
public class ProtoBuf {

  /** Default values for bool fields. */
  public static final Boolean TRUE = Boolean.TRUE;
  public static final Boolean FALSE = Boolean.FALSE;

  private final ProtoBufType type;
  /** Field number to its values; a field that is not repeated holds at most one. */
  private final Map<Integer, List<Object>> values = new TreeMap<Integer, List<Object>>();

  public ProtoBuf(ProtoBufType type) {
    this.type = type;
  }

  public void setInt(int tag, int value) {
    set(tag, Long.valueOf(value));
  }

  public void setLong(int tag, long value) {
    set(tag, Long.valueOf(value));
  }

  public void setString(int tag, String value) {
    set(tag, value);
  }

  public void setProtoBuf(int tag, ProtoBuf value) {
    set(tag, value);
  }

  public void addString(int tag, String value) {
    add(tag, value);
  }

  public void addBool(int tag, boolean value) {
    add(tag, Boolean.valueOf(value));
  }

  public void addDouble(int tag, double value) {
    add(tag, Double.valueOf(value));
  }

  public void addProtoBuf(int tag, ProtoBuf value) {
    add(tag, value);
  }

  /** The (first) value, else the type's default, else 0. */
  public int getInt(int tag) {
    return (int) getLong(tag);
  }

  /** The (first) value, else the type's default, else 0. */
  public long getLong(int tag) {
    Object value = get(tag);
    return value == null ? 0 : ((Number) value).longValue();
  }

  /** The (first) value, else the type's default, else null. */
  public String getString(int tag) {
    return (String) get(tag);
  }

  /** The (first) nested message, or null when unset. */
  public ProtoBuf getProtoBuf(int tag) {
    return has(tag) ? getProtoBuf(tag, 0) : null;
  }

  public ProtoBuf getProtoBuf(int tag, int index) {
    return (ProtoBuf) values.get(tag).get(index);
  }

  /** Whether the field holds a value (a default does not count). */
  public boolean has(int tag) {
    return getCount(tag) > 0;
  }

  public int getCount(int tag) {
    List<Object> list = values.get(tag);
    return list == null ? 0 : list.size();
  }

  /** Encodes the message; fails on a field that the type does not declare. */
  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Map.Entry<Integer, List<Object>> field : values.entrySet()) {
      int tag = field.getKey();
      int wire = type.wireType(tag);
      if (wire < 0) {
        throw new IOException("Field " + tag + " is not declared");
      }
      for (Object value : field.getValue()) {
        writeVarint(out, (tag << 3) | wire);
        if (wire == 0) {
          writeVarint(out, value instanceof Boolean
              ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue());
        } else if (wire == 1) {
          writeFixed(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (wire == 5) {
          writeFixed(out, ((Number) value).longValue(), 4);
        } else {
          byte[] bytes = value instanceof ProtoBuf
              ? ((ProtoBuf) value).toByteArray()
              : ((String) value).getBytes(StandardCharsets.UTF_8);
          writeVarint(out, bytes.length);
          out.write(bytes);
        }
      }
    }
    return out.toByteArray();
  }

  /** Reads the fields of an encoded message into this one. */
  public void parse(byte[] data) throws IOException {
    parse(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
  }

  /** Reads the stream to its end as one encoded message. */
  public void parse(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int r = in.read(buf); r != -1; r = in.read(buf)) {
      out.write(buf, 0, r);
    }
    parse(out.toByteArray());
  }

  /**
   * Fields that the type does not declare, or that come with another wire type than declared,
   * are skipped. A field that is not repeated keeps the last value read.
   */
  private void parse(ByteBuffer in) throws IOException {
    try {
      while (in.hasRemaining()) {
        long key = readVarint(in);
        int tag = (int) (key >>> 3);
        int wire = (int) key & 7;
        Object raw;
        if (wire == 0) {
          raw = readVarint(in);
        } else if (wire == 1) {
          raw = in.getLong();
        } else if (wire == 5) {
          raw = in.getInt() & 0xFFFFFFFFL;
        } else if (wire == 2) {
          int length = (int) readVarint(in);
          ByteBuffer body = in.slice().order(ByteOrder.LITTLE_ENDIAN);
          body.limit(length);
          in.position(in.position() + length);
          raw = body;
        } else {
          throw new IOException("Unsupported wire type " + wire);
        }
        if (wire == type.wireType(tag)) {
          add(tag, decode(tag, raw));
        }
      }
    } catch (BufferUnderflowException | IllegalArgumentException e) {
      throw new IOException("Truncated or malformed message", e);
    }
  }

  /** Turns a raw value read off the wire into the value that field {@code tag} holds. */
  private Object decode(int tag, Object raw) throws IOException {
    switch (type.kind(tag)) {
      case 0x11:
        return Double.longBitsToDouble((Long) raw);
      case 0x18:
        return (Long) raw != 0;
      case 0x1B:
        ProtoBuf message = new ProtoBuf((ProtoBufType) type.getData(tag));
        message.parse((ByteBuffer) raw);
        return message;
      case 0x1C:
        return StandardCharsets.UTF_8.decode((ByteBuffer) raw).toString();
      default:
        return raw;
    }
  }

  private Object get(int tag) {
    return has(tag) ? values.get(tag).get(0) : type.getData(tag);
  }

  private void set(int tag, Object value) {
    List<Object> list = new ArrayList<Object>();
    list.add(value);
    values.put(tag, list);
  }

  /** Appends to a repeated field; sets a field that is not repeated. */
  private void add(int tag, Object value) {
    if (type.isRepeated(tag) && has(tag)) {
      values.get(tag).add(value);
    } else {
      set(tag, value);
    }
  }

  private static long readVarint(ByteBuffer in) throws IOException {
    long value = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      byte b = in.get();
      value |= (long) (b & 0x7F) << shift;
      if (b >= 0) {
        return value;
      }
    }
    throw new IOException("Malformed varint");
  }

  private static void writeVarint(ByteArrayOutputStream out, long value) {
    while ((value & ~0x7FL) != 0) {
      out.write((int) (value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write((int) value);
  }

  private static void writeFixed(ByteArrayOutputStream out, long value, int bytes) {
    for (int i = 0; i < bytes; i++) {
      out.write((int) (value >>> (8 * i)) & 0xFF);
    }
  }
}
