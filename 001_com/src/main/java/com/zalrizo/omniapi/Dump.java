/*
 * Prints byte ranges of a ByteBuffer to standard output as hex listings, using absolute gets so
 * position and limit stay unchanged. dump splits a range into 16-byte lines that dumpLine prints
 * with the absolute offset, hex bytes and a character column; dump0 prints hex only, with offsets
 * counted from the range start.
 */
package com.zalrizo.omniapi;

import java.io.PrintStream;
import java.nio.ByteBuffer;

public class Dump
{
  static final int line_full_length = 16;
  static final int line_half_length = 8;

  public static void dump0(ByteBuffer buf, int offset, int length) {
    for (int I = 0; I < length; ++I) {
      if (I % line_full_length == 0) System.out.printf("\n%04x:", I);
      if (I % line_half_length == 0) System.out.printf(" ");
      System.out.printf(" %02x", buf.get(offset + I) & 0xff);
    }

    System.out.println();
  }

  public static void dump(ByteBuffer buf) {
    dump(buf, buf.position(), buf.remaining());
  }

  public static void dump(ByteBuffer buf, int offset, int length) {
    // For length 40 this gives two full lines and a final line of 8 bytes padded with blanks; a
    // multiple of 16 ends with a line of padding only.
    int fullLine = length / line_full_length;
    int remainder = length % line_full_length;

    for (int I = 0; I < fullLine; ++I) {
      dumpLine(buf, offset + I*line_full_length, line_full_length);
    }

    dumpLine(buf, offset + fullLine*line_full_length, remainder);
  }

  static
  void dumpLine(ByteBuffer buf, int offset, int length) {
    PrintStream printer = System.out;

    printer.printf("%04x:", offset);

    for (int I = 0; I < line_full_length; ++I) {
      if (I == line_half_length) printer.print(" ");

      if (I < length)
        printer.printf(" %02x", buf.get(offset + I) & 0xff);
      else
        printer.print("   ");
    }

    printer.print(" | ");

    for (int I = 0; I < line_full_length; ++I) {
      byte ch = ' ';

      if (I < length) {
        ch = buf.get(offset + I);
        // The byte is signed, so values 0x80 and above are negative and also print as '.'.
        if (ch < 32) ch = '.';
      }

      printer.print((char) ch);
    }

    printer.println();
  }
}
