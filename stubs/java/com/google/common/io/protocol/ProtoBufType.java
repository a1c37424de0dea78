// A small replacement written for this project for an outside library (package
// com.google.common.io.protocol) that cannot be had here.
package com.google.common.io.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The layout of one message: for each field number, a type code and a default value or, for a
 * message field, the nested type. The low byte of a code gives the kind of value: 0x11 double,
 * 0x13 int64, 0x15 int32, 0x17 fixed32, 0x18 bool, 0x1B message, 0x1C string; any other code is
 * an integer sent as a varint. The 0x400 bit marks a repeated field.
 */
public class ProtoBufType {

  private static final int REPEATED = 0x400;

  private final Map<Integer, Integer> codes = new HashMap<Integer, Integer>();
  private final Map<Integer, Object> data = new HashMap<Integer, Object>();

  /**
   * Declares field {@code tag}. {@code data} is the value a getter returns while the field is
   * unset, or the nested ProtoBufType of a message field; null means no default.
   */
  public ProtoBufType addElement(int code, int tag, Object data) {
    codes.put(tag, code);
    this.data.put(tag, data);
    return this;
  }

  /** The kind of value of {@code tag} (low byte of its code); -1 if the tag is not declared. */
  int kind(int tag) {
    Integer code = codes.get(tag);
    return code == null ? -1 : code & 0xFF;
  }

  boolean isRepeated(int tag) {
    Integer code = codes.get(tag);
    return code != null && (code & REPEATED) != 0;
  }

  /** The default value, or the nested type of a message field. */
  Object getData(int tag) {
    return data.get(tag);
  }

  /** The wire type that values of {@code tag} use, or -1 if the tag is not declared. */
  int wireType(int tag) {
    switch (kind(tag)) {
      case -1:
        return -1;
      case 0x11:
        return 1;
      case 0x17:
        return 5;
      case 0x1B:
      case 0x1C:
        return 2;
      default:
        return 0;
    }
  }
}
