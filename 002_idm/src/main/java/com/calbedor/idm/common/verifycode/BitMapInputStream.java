/*
 * Reads little-endian 16- and 32-bit integers from a wrapped byte stream, one byte at a time, for
 * bitmap data.
 */
package com.calbedor.idm.common.verifycode;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class BitMapInputStream extends FilterInputStream
{
  protected BitMapInputStream(InputStream in) throws FileNotFoundException
  {
    super(in);
  }

  // reads a little-endian unsigned 16-bit value
  public int readUnsignedByte2() throws IOException
  {
    int A = read();
    int B = read();
    // Both bytes are read before this check, so a stream that ends after one byte still loses that
    // byte before EOFException is thrown.
    if ((A == -1) || (B == -1))
      throw new EOFException();
    return (B & 0xff) << 8 | A & 0xff;
  }

  // reads a little-endian 32-bit value
  public int readUnsignedByte4() throws IOException
  {
    int A = read();
    int B = read();
    int C = read();
    int D = read();

    if ((A == -1) || (B == -1) || (C == -1) || (D == -1))
      throw new EOFException();

    // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678; a last byte of 0x80 or more makes the int
    // negative.
    return (D & 0xff) << 24 | (C & 0xff) << 16 | (B & 0xff) << 8 | A & 0xff;
  }
}
