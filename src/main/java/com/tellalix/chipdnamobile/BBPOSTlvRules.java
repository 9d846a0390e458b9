/*
 * Converts trees of CCTlv nodes to and from BER-style tag-length-value bytes, and renders them as
 * indented hex text. Encoding first runs calculateInternalLengths, which stores each node's value
 * length and header length. internalEncode then walks the tree, writing the tag, a length, and
 * either the children or the raw value. Decoding walks a byte range one TLV at a time, recursing
 * into constructed tags and copying primitive values, and returns null as soon as a tag or length
 * runs past the array. The printer recalculates lengths so that it can indent each child by its
 * parent's header size.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The Class TLV Rules.
 */
class BBPOSTlvRules {

  /**
   * Converts a TLV object to a byte array.
   *
   * @param root the TLV to convert
   * @return the byte array
   */
  public static byte[] tlvtoBytes(CCTlv root) {
    byte[] retval;
    // This must run first, because internalEncode reads getValueLength on every node, and only
    // this pass sets it, bottom-up through all descendants.
    calculateInternalLengths(root);
    // 500 is only an initial capacity; the stream grows as needed.
    ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(500);
    DataOutputStream outputStream = new DataOutputStream(byteArrayStream);
    try {
      internalEncode(root, outputStream);
      outputStream.flush();
    } catch (IOException e) {
      // On an IOException, callers get two zero bytes rather than an exception.
      return new byte[]{0, 0};
    }
    retval = byteArrayStream.toByteArray();
    return retval;
  }

  /**
   * Encodes a TLV object to a data output stream.
   *
   * @param root         the TLV object
   * @param outputStream the data output stream
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void internalEncode(CCTlv root, DataOutputStream outputStream) throws IOException {
    writeTag(outputStream, root.getTagID());
    // A null value marks a constructed node: its length uses the marker-less command form and is
    // followed by each child's full encoding, in list order.
    if (root.getValue() == null) {
      writeCommandLength(outputStream, root.getValueLength());
      for (CCTlv tlv : root.getChildren()) {
        internalEncode(tlv, outputStream);
      }
    } else {
      // A primitive node gets a standard BER length (see writeLength) followed by its raw value
      // bytes.
      writeLength(outputStream, root.getValueLength());
      outputStream.write(root.getValue(), 0, root.getValue().length);
    }
  }

  /**
   * Calculate internal lengths of a TLV object.
   *
   * @param root the TLV object
   * @return the int the number of bytes to encode
   */
  private static int calculateInternalLengths(CCTlv root) {
    // A null child contributes nothing to its parent's length.
    if (root == null) {
      return 0;
    }
    int nLength = 0;
    // A constructed node's value length is the sum of its children's full encoded sizes (header
    // plus value), so the recursion updates every descendant before the parent.
    if (root.getValue() == null) {
      for (CCTlv Child : root.getChildren()) {
        nLength += calculateInternalLengths(Child);
      }
    } else {
      nLength = root.getValue().length;
    }

    // Finds the index of the highest non-zero byte of the tag, so the tag byte count is
    // nTagIDLength + 1. For 0x9F02, indexes 3 and 2 are zero and index 1 is 0x9F, giving 2 bytes.
    // Tag 0 ends at -1 and counts 0 bytes, matching writeTag, which writes nothing for it.
    int nTagIDLength = 4;
    for (; nTagIDLength >= 0; ) {
      nTagIDLength--;
      byte b = (byte) (root.getTagID() >> (nTagIDLength * 8) & (byte) 0xff);
      if (b != (byte) 0) {
        break;
      }
    }

    // Mirrors writeLength for primitive nodes: 1 byte up to 127, otherwise a 0x8n marker plus n
    // bytes. For example, 300 needs 3 bytes. Constructed nodes mirror writeCommandLength.
    int nLengthLength = 0;
    if (nLength <= 127) {
      nLengthLength = 1;
    } else if (nLength <= 255) {
      nLengthLength = 2;
    } else if (nLength <= 65535) {
      nLengthLength = 3;
    } else if (nLength <= 16777215) {
      nLengthLength = 4;
    } else if (nLength <= 2147483647) {
      nLengthLength = 5;
    }
    if (root.getValue() == null) {
      nLengthLength = nLength <= 65535 ? 2 : (nLength <= 16777215 ? 3 : 4);
    }

    // The stored value excludes the header; the returned total includes it.
    root.setValueLength(nLength);
    nLength += nTagIDLength + 1;
    nLength += nLengthLength;
    // headerLength (tag bytes plus length bytes) is read by printableTlvString to indent children.
    root.headerLength = nTagIDLength + 1 + nLengthLength;
    return nLength;
  }

  /**
   * Write tag.
   *
   * @param ms    the ms
   * @param tagID the tag id
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void writeTag(DataOutputStream ms, int tagID) throws IOException {
    // The tag is laid out as 4 big-endian bytes.
    ByteBuffer bb = ByteBuffer.allocate(4);
    bb.putInt(tagID);
    ((Buffer) bb).position(0);
    byte[] tagData = bb.array();

    // bAll turns true at the first non-zero byte, so leading zero bytes are dropped but later zero
    // bytes are kept. 0x9F02 writes 9F 02, and tag 0 writes nothing.
    boolean bAll = false;
    for (int i = 0; i < 4; i++) {
      byte b = tagData[i];
      bAll = bAll || (b != (byte) 0);
      if (bAll) {
        ms.write(b);
      }
    }
  }

  /**
   * Write length.
   *
   * @param ms     the ms
   * @param length the length
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void writeLength(DataOutputStream ms, int length) throws IOException {
    // BER definite length: short form for 0..127, otherwise 0x81 to 0x84 followed by that many
    // big-endian bytes. For example, 300 is written as 82 01 2C.
    if (length <= 127) {
      ms.write((byte) (length & (byte) 0xff));
    } else if (length <= 255) {
      ms.write((byte) 0x81);
      ms.write((byte) (length & (byte) 0xff));
    } else if (length <= 65535) {
      ms.write((byte) 0x82);
      ms.write((byte) (length >> 8 & (byte) 0xff));
      ms.write((byte) (length & (byte) 0xff));
    } else if (length <= 16777215) {
      ms.write((byte) 0x83);
      ms.write((byte) (length >> 16 & (byte) 0xff));
      ms.write((byte) (length >> 8 & (byte) 0xff));
      ms.write((byte) (length & (byte) 0xff));
    } else {
      ms.write((byte) 0x84);
      ms.write((byte) (length >> 24 & (byte) 0xff));
      ms.write((byte) (length >> 16 & (byte) 0xff));
      ms.write((byte) (length >> 8 & (byte) 0xff));
      ms.write((byte) (length & (byte) 0xff));
    }
  }

  /**
   * Write command length.
   *
   * @param ms     the ms
   * @param length the length
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void writeCommandLength(DataOutputStream ms, int length) throws IOException {
    // Writes the length as plain big-endian bytes with no marker byte, never fewer than two. For
    // example, 40 becomes 00 28, 300 becomes 01 2C, and 70000 becomes 01 11 70.
    if (length <= 127) {
      ms.write((byte) 0x0);
      ms.write((byte) (length & (byte) 0xff));
    } else if (length <= 255) {
      ms.write((byte) 0x0);
      ms.write((byte) (length & (byte) 0xff));
    } else if (length <= 65535) {
      ms.write((byte) (length >> 8 & (byte) 0xff));
      ms.write((byte) (length & (byte) 0xff));
    } else if (length <= 16777215) {
      ms.write((byte) (length >> 16 & (byte) 0xff));
      ms.write((byte) (length >> 8 & (byte) 0xff));
      ms.write((byte) (length & (byte) 0xff));
    } else {
      ms.write((byte) (length >> 24 & (byte) 0xff));
      ms.write((byte) (length >> 16 & (byte) 0xff));
      ms.write((byte) (length >> 8 & (byte) 0xff));
      ms.write((byte) (length & (byte) 0xff));
    }
  }

  /**
   * Decode.
   *
   * @param value the value
   * @return the TLV object
   */
  public static CCTlv decode(byte[] value) {
    // A count of 0 means the rest of the array.
    return decode(value, 0, 0);
  }

  /**
   * Decode.
   *
   * @param value  the value
   * @param offset the offset
   * @param count  the count
   * @return the TLV object
   */
  public static CCTlv decode(byte[] value, int offset, int count) {
    CCTlv root = null;

    if (value == null) {
      return null;
    }

    // Any count below 1 means everything from offset to the end of the array.
    if (count < 1) {
      count = value.length - offset;
    }

    // With a null parent, internalDecode returns the last top-level TLV in the range, so earlier
    // siblings are not kept. Use decodeDOol to keep them all.
    root = internalDecode(root, value, offset, count);
    return root;
  }

  /**
   * Decode Dol.
   *
   * @param value the value
   * @return the TLV object
   */
  public static CCTlv decodeDol(byte[] value) {
    return decodeDOol(value, 0, 0);
  }

  /**
   * Decode Dol.
   *
   * @param value  the value
   * @param offset the offset
   * @param count  the count
   * @return the tlv
   */
  public static CCTlv decodeDOol(byte[] value, int offset, int count) {
    if (value == null) {
      return null;
    }

    if (count < 1) {
      count = value.length - offset;
    }

    // The tag-0 root collects every top-level TLV as a child. internalDecode returns null whenever
    // a parent is given, so its result is ignored. If parsing stops partway, the root still holds
    // the TLVs parsed so far.
    CCTlv fakeRoot = new CCTlv(0);
    internalDecode(fakeRoot, value, offset, count);
    return fakeRoot;
  }

  /**
   * Internal decode.
   *
   * @param parent  the parent tlv
   * @param data    the data
   * @param offset  the offset
   * @param length  the length
   * @return the TLV object
   */
  private static CCTlv internalDecode(CCTlv parent, byte[] data, int offset, int length) {
    CCTlv ReturnTag = null;
    int nTagID = 0;
    if (data == null || data.length == 0) {
      return null;
    }
    // Each pass consumes one complete TLV and then moves nPos past its value to the next sibling.
    for (int nPos = offset; nPos < offset + length; ) {
      nTagID = 0;
      int nLength = 0;

      // Get the tag
      if (nPos >= data.length) {
        return null;
      }
      byte b = data[nPos++];
      nTagID <<= 8;
      nTagID ^= (b & 0xFF);
      // Bit 0x20 of the first tag byte marks a constructed tag, whose value is parsed as nested
      // TLVs.
      boolean isConstructed = ((b & (byte) 0x20) == (byte) 0x20);
      // Low five bits all set means the tag continues. Each following byte with bit 0x80 set adds
      // another, so 9F 02 reads as a two-byte tag.
      if ((b & (byte) 0x1F) == (byte) 0x1F) {
        // Multi-byte tag
        do {
          if (nPos >= data.length) {
            return null;
          }
          b = data[nPos++];
          nTagID <<= 8;
          nTagID |= (b & 0xFF);
        } while ((b & 0x80) == 0x80);
      }

      // Get the length
      if (nPos >= data.length) {
        return null;
      }
      b = data[nPos++];
      // With the top bit clear, the byte itself is the length, 0..127.
      if ((b & (byte) 0x80) == (byte) 0) {
        // Not extended
        nLength = b & (byte) 0x7F;
      } else {
        // Otherwise the low 7 bits give how many big-endian length bytes follow. For example, 82
        // 01 2C gives 300.
        int nLengthBytes = b & 0x7F;
        while (nLengthBytes-- > 0) {
          if (nPos >= data.length) {
            return null;
          }

          nLength <<= 8;
          nLength |= (data[nPos++] & 0xFF);
        }
      }

      // A negative length, or one longer than the bytes left in the array, aborts the whole decode
      // with null.
      if (nLength < 0 || nLength > data.length - nPos) {
        return null;
      }

      CCTlv Tag = new CCTlv(nTagID);
      if (parent != null) {
        parent.getChildren().add(Tag);
      } else {
        ReturnTag = Tag;
      }

      // A nested parse failure only leaves this node partly filled. Its return value is ignored,
      // and the outer loop still skips nLength bytes.
      if (isConstructed) {
        internalDecode(Tag, data, nPos, nLength);
      } else {
        Tag.setValue(new byte[nLength]);
        System.arraycopy(data, nPos, Tag.getValue(), 0, nLength);
      }

      nPos += nLength;
    }

    return ReturnTag;
  }

  /**
   * Print tlv object as string.
   *
   * @param root  the tlv object
   * @param depth the depth
   * @return the string
   */
  public static String printableTlvString(CCTlv root, int depth) {
    // Passes an empty mask list, so every value is printed in clear.
    return printableTlvString(root, depth, new ArrayList<Integer>());
  }

  /**
   * Print tlv object as string.
   *
   * @param root  tlv object
   * @param depth the depth
   * @return the string
   */
  public static String printableTlvString(CCTlv root, int depth, ArrayList<Integer> maskedTags) {
    String ret;

    if (root == null) {
      return "";
    }

    // Refreshes valueLength and headerLength so that the printed lengths and indentation match the
    // current tree.
    calculateInternalLengths(root);
    ret = depth > 0 ? String.format("%" + depth + "s", "") : "";

    if (root.getValue() == null) {
      // Produces lines such as 9F02:06: with tag and length in uppercase hex. A constructed node
      // prints no value, and its children follow on their own lines.
      ret = ret + String.format("%02X:", root.getTagID());
      ret = ret + String.format("%02X:", root.getValueLength());
      ret = ret + "\r\n";

      for (CCTlv child : root.getChildren()) {
        // Each nesting level adds two spaces per header byte of the parent.
        ret = ret + printableTlvString(child, depth + (root.headerLength * 2), maskedTags);
      }
    } else {
      ret = ret + String.format("%02X:", root.getTagID());
      ret = ret + String.format("%02X:", root.getValueLength());
      // A masked tag keeps its length visible but shows one asterisk per hex digit. A 4-byte value
      // prints as 8 asterisks.
      if (maskedTags.contains(root.getTagID())) {
        ret = ret + getSecureLog(ToAsciiHex(root.getValue()));
      } else {
        ret = ret + ToAsciiHex(root.getValue());
      }
      ret = ret + "\r\n";
    }

    return ret;
  }

  /**
   * Pads a string of spaces to the input's length and turns the spaces into asterisks. Null or
   * empty input is returned unchanged.
   */
  private static String getSecureLog(String s) {
    if (s != null && s.length() > 0) {
      return String.format("%" + s.length() + "s", "").replace(" ", "*");
    } else {
      return s;
    }
  }

  /**
   * Tlv list to bytes.
   *
   * @param tlvList the tlv list
   * @return the byte[]
   */
  public static byte[] TlvListToBytes(ArrayList<CCTlv> tlvList) {
    // Defaults to appending the two-byte length trailer.
    return TlvListToBytes(tlvList, true);
  }

  /**
   * Tlv list to bytes.
   *
   * @param tlvList       tlv list
   * @param includeLength Include Length
   * @return the bytes
   */
  public static byte[] TlvListToBytes(ArrayList<CCTlv> tlvList, boolean includeLength) {
    ByteArrayOutputStream data = new ByteArrayOutputStream();

    byte[] bytes = null;

    // Each TLV is encoded independently, with its own length pass, and the results are
    // concatenated in list order.
    for (CCTlv tlv : tlvList) {
      bytes = BBPOSTlvRules.tlvtoBytes(tlv);
      data.write(bytes, 0, bytes.length);
    }

    // The length trailer comes after the data, low-order byte first. 300 bytes of data give a
    // trailer of 2C 01.
    if (includeLength) {
      int size = data.size();
      data.write((byte) size);
      data.write((byte) (size >> 8));
    }

    bytes = data.toByteArray();
    return bytes;
  }

  /**
   * Convert byte array to an ascii hex string.
   *
   * @param data the data
   * @return the ascii hex string
   */
  public static String ToAsciiHex(byte[] data) {
    // Formatter treats a Byte as unsigned for %x, so each byte becomes two lowercase digits. The
    // bytes 9F 02 give "9f02", and an empty array gives "".
    StringBuilder hexString = new StringBuilder();
    for (byte b : data) {
      hexString.append(String.format("%02x", b));
    }

    return hexString.toString();
  }
}
