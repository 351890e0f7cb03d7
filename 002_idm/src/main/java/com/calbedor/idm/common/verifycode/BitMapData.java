/*
 * Holds a bitmap's file header, info header, palette and pixel rows, reading them from a
 * BitMapInputStream and writing them to a BitMapOutputStream in BMP field order. load reads the
 * headers field by field, skips extra info-header bytes, takes the palette as everything between
 * the headers and the data offset, then reads one padded row per line. save recomputes data size,
 * data offset and file size from width, height and palette before writing. A fresh object
 * therefore needs only those three values set for getFileData to give a complete header, as
 * BMP2ImageGenerator uses it.
 */
package com.calbedor.idm.common.verifycode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * BMP图像数据类
 * 
 */
class BitMapData {
	/** BMP图像文件头字段 ：'BM' */
	static final byte[] FILE_TYPE_BYTES = { 0x42, 0x4D };

	/** BMP图像文件头 */
	static final int FILE_TYPE_MAGIC = 19778;// 0x4D42

	/** BMP图像文件头 */
	class FileHeader {
		/**
		 * Always the 'BM' signature; load checks it in the stream but does not store it.
		 */
		private byte[] m_baFileType = FILE_TYPE_BYTES;
		private int m_uiFileSize = 0;
		private int m_uiReserved = 0;
		private int m_uiDataOffset = 0;
	}

	/** BMP图像信息头 */
	class InfoHeader {
		/**
		 * Defaults describe one plane at one bit per pixel with a 40-byte info header; load
		 * overwrites every field.
		 */
		private int m_uiHeaderSize = 40;
		private int m_uiWidth = 0;
		private int m_uiHeight = 0;
		private int m_usPlanes = 1;
		private int m_usPixelBit = 1;
		private int m_uiCompression = 0;
		private int m_uiDataSize = 0;
		private int m_uiHResolution = 0;
		private int m_uiVResolution = 0;
		private int m_uiColors = 0;
		private int m_uiImportantColors = 0;
		/**
		 * Set by load or setPalette; save reads its length, so it must be set before saving.
		 */
		private byte[] m_baPalette = null;
	}

	/**
	 * Rows are allocated on the first getDataBuff call from the height and line length at that
	 * moment, and later size changes do not resize them.
	 */
	private byte[][] m_baData;
	private FileHeader m_obBmfh = new FileHeader();
	private InfoHeader m_obBmih = new InfoHeader();

	public BitMapData() {
	}

	public int getCompression() {
		return m_obBmih.m_uiCompression;
	}

	public void setCompression(int uiCompression) {
		m_obBmih.m_uiCompression = uiCompression;
	}

	public int getWidth() {
		return m_obBmih.m_uiWidth;
	}

	public void setWidth(int uiWidth) {
		m_obBmih.m_uiWidth = uiWidth;
	}

	public int getHeight() {
		return m_obBmih.m_uiHeight;
	}

	public void setHeight(int uiHeight) {
		m_obBmih.m_uiHeight = uiHeight;
	}

	public byte[] getPalette() {
		return m_obBmih.m_baPalette;
	}

	public void setPalette(byte[] baPalette) {
		m_obBmih.m_baPalette = baPalette;
	}

	public int getFileSize() {
		return m_obBmfh.m_uiFileSize;
	}

	/**
	 * Exceptions from save are swallowed, so a failure returns whatever bytes were written,
	 * possibly none.
	 */
	public byte[] getFileData() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(getDataSize()
				+ 1024);
		BitMapOutputStream bmos = new BitMapOutputStream(baos);
		try {
			save(bmos);
		} catch (Exception e) {
		}
		return baos.toByteArray();
	}

	public int getDataSize() {
		return m_obBmih.m_uiDataSize;
	}

	/**
	 * Row bytes at one bit per pixel, rounded up to 4: width 40 gives (40+31)>>5 = 2 words, so 8
	 * bytes.
	 */
	protected int getLineLength() {
		return ((getWidth() + 31) >> 5) << 2;
	}

	protected byte[][] getDataBuff() {
		if (m_baData == null) {
			int iLin = getHeight();
			int iCol = getLineLength();
			m_baData = new byte[iLin][];
			for (int i = 0; i < iLin; i++) {
				m_baData[i] = new byte[iCol];
			}
		}
		return m_baData;
	}

	/**
	 * Copies at most one row into dstBuff from iDstOff, stopping at the end of the row or of the
	 * buffer, and returns the count; it throws if rows were never allocated.
	 */
	public int getLineData(int uiLine, byte[] dstBuff, int iDstOff) {
		if (uiLine < 0 || uiLine >= getHeight()) {
			throw new IllegalArgumentException("line number");
		} else if (iDstOff < 0) {
			throw new IllegalArgumentException("dest offset");
		} else if (dstBuff == null || iDstOff >= dstBuff.length) {
			throw new IllegalArgumentException("dest buffer");
		} else if (m_baData == null) {
			throw new IllegalStateException("m_baData is null");
		}

		byte[] srcBuff = m_baData[uiLine];
		int iSrcOff = 0;
		int iSrcLen = getLineLength();
		int iDstLen = dstBuff.length;
		int iCount = 0;

		for (iCount = 0; iCount < iSrcLen && iDstOff < iDstLen; iCount++) {
			dstBuff[iDstOff++] = srcBuff[iSrcOff++];
		}

		return iCount;
	}

	/**
	 * Needs iSrcOff + iSrcLen strictly below srcBuff.length and copies at most one row's length,
	 * returning the count.
	 */
	public int setLineData(int uiLine, byte[] srcBuff, int iSrcOff, int iSrcLen) {
		if (uiLine < 0 || uiLine >= getHeight()) {
			throw new IllegalArgumentException("line number");
		} else if (iSrcOff < 0 || iSrcLen < 0) {
			throw new IllegalArgumentException("source offset or length");
		} else if (srcBuff == null || iSrcOff + iSrcLen >= srcBuff.length) {
			throw new IllegalArgumentException("dest buffer");
		} else if (m_baData == null) {
			throw new IllegalStateException("m_baData is null");
		}

		byte[] dstBuff = m_baData[uiLine];
		int iDstOff = 0;
		int iDstLen = getLineLength();
		int iCount = 0;

		for (iCount = 0; iCount < iSrcLen && iDstOff < iDstLen; iCount++) {
			dstBuff[iDstOff++] = srcBuff[iSrcOff++];
		}

		return iCount;
	}

	/**
	 * Fields are read in BMP order once the first two bytes match 19778, 'BM' read little-endian.
	 */
	public void load(BitMapInputStream bmis) throws IOException {
		// 检查BMP文件头校验数
		if (bmis.readUnsignedByte2() != FILE_TYPE_MAGIC) {
			throw new IllegalArgumentException("BMP format error");
		}
		// 读文件头，信息头
		m_obBmfh.m_uiFileSize = bmis.readUnsignedByte4();
		m_obBmfh.m_uiReserved = bmis.readUnsignedByte4();
		m_obBmfh.m_uiDataOffset = bmis.readUnsignedByte4();
		m_obBmih.m_uiHeaderSize = bmis.readUnsignedByte4();
		m_obBmih.m_uiWidth = bmis.readUnsignedByte4();
		m_obBmih.m_uiHeight = bmis.readUnsignedByte4();
		m_obBmih.m_usPlanes = bmis.readUnsignedByte2();
		m_obBmih.m_usPixelBit = bmis.readUnsignedByte2();
		m_obBmih.m_uiCompression = bmis.readUnsignedByte4();
		m_obBmih.m_uiDataSize = bmis.readUnsignedByte4();
		m_obBmih.m_uiHResolution = bmis.readUnsignedByte4();
		m_obBmih.m_uiVResolution = bmis.readUnsignedByte4();
		m_obBmih.m_uiColors = bmis.readUnsignedByte4();
		m_obBmih.m_uiImportantColors = bmis.readUnsignedByte4();

		// 跳过余下的信息头内容
		int iSkipByte = m_obBmih.m_uiHeaderSize - 40;
		// Info headers longer than the 40 bytes read above have their extra bytes skipped.
		if (iSkipByte > 0) {
			bmis.skip(iSkipByte);
		}

		// 读取调色板数据
		int iPalette = m_obBmfh.m_uiDataOffset - m_obBmih.m_uiHeaderSize
				- 14;
		// Palette size is data offset minus file and info headers; offset 62 with a 40-byte header
		// gives 62-14-40 = 8 bytes.
		m_obBmih.m_baPalette = new byte[iPalette];
		int iReadLen = bmis.read(m_obBmih.m_baPalette);
		// A short read is made up by skipping, so the stream still lands on the pixel data; unread
		// palette bytes stay zero.
		iSkipByte = iPalette - iReadLen;
		if (iSkipByte > 0) {
			bmis.skip(iSkipByte);
		}

		// 读图像数据
		for (int iLineCount = getHeight(), i = 0; i < iLineCount; i++) {
			// Each read fills one row of line length; pixel data is taken to follow the palette
			// directly.
			bmis.read(getDataBuff()[i]);
		}
	}

	/**
	 * A 40×20 image with an 8-byte palette gives data size 8×20 = 160, offset 14+40+8 = 62 and
	 * file size 222.
	 */
	public void save(BitMapOutputStream bmos) throws IOException {
		// 更新位图文件头与信息头
		m_obBmih.m_uiDataSize = getLineLength() * m_obBmih.m_uiHeight;
		m_obBmfh.m_uiDataOffset = 14 + m_obBmih.m_uiHeaderSize
				+ m_obBmih.m_baPalette.length;
		m_obBmfh.m_uiFileSize = m_obBmfh.m_uiDataOffset + m_obBmih.m_uiDataSize;
		// 写文件头，信息头
		bmos.write(m_obBmfh.m_baFileType);
		bmos.writeUnsignedByte4(m_obBmfh.m_uiFileSize);
		bmos.writeUnsignedByte4(m_obBmfh.m_uiReserved);
		bmos.writeUnsignedByte4(m_obBmfh.m_uiDataOffset);
		bmos.writeUnsignedByte4(m_obBmih.m_uiHeaderSize);
		bmos.writeUnsignedByte4(m_obBmih.m_uiWidth);
		bmos.writeUnsignedByte4(m_obBmih.m_uiHeight);
		bmos.writeUnsignedByte2(m_obBmih.m_usPlanes);
		bmos.writeUnsignedByte2(m_obBmih.m_usPixelBit);
		bmos.writeUnsignedByte4(m_obBmih.m_uiCompression);
		bmos.writeUnsignedByte4(m_obBmih.m_uiDataSize);
		bmos.writeUnsignedByte4(m_obBmih.m_uiHResolution);
		bmos.writeUnsignedByte4(m_obBmih.m_uiVResolution);
		bmos.writeUnsignedByte4(m_obBmih.m_uiColors);
		bmos.writeUnsignedByte4(m_obBmih.m_uiImportantColors);
		// 写调色板数据
		bmos.write(m_obBmih.m_baPalette);
		// 写图像数据
		int iLineCount = getHeight();
		int iLineWidth = getLineLength();
		for (int i = 0; i < iLineCount; i++) {
			// Writes exactly one line length per row, so rows keep the padding the header's data
			// size assumes.
			bmos.writeLine(getDataBuff()[i], 0, iLineWidth);
		}

	}
}
