/*
 * Writes raw byte runs and little-endian 16- and 32-bit integers to a wrapped stream, one byte per
 * write call, in the same byte order BitMapInputStream reads.
 */
package com.calbedor.idm.common.verifycode;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BitMapOutputStream extends FilterOutputStream
{
  public BitMapOutputStream(OutputStream out)
  {
    super(out);
  }

  public void writeLine(byte[] buff, int iOff, int iLen) throws IOException
  {
    this.write(buff, iOff, iLen);
  }

  // writes a little-endian unsigned 16-bit value
  public void writeUnsignedByte2(int us) throws IOException
  {
    // Only the low 16 bits are kept, so 0x1234 goes out as 0x34 then 0x12.
    this.write(us & 0xff);
    this.write((us >> 8) & 0xff);
  }

  // writes a little-endian 32-bit value
  public void writeUnsignedByte4(int ui) throws IOException
  {
    this.write(ui & 0xff);
    this.write((ui >> 8) & 0xff);
    this.write((ui >> 16) & 0xff);
    this.write((ui >> 24) & 0xff);
  }
}
