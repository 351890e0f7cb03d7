/*
 * Renders an integer verification code as a BMP by copying each digit's bytes from a strip image
 * that holds the ten digits side by side, optionally XOR-ing random noise into the pixels. init
 * must run first: it loads the strip through BitMapData, derives the byte width of one digit, and
 * allocates the 62-byte header buffer and the random source. setCodeLength sets how many digits
 * are drawn. Each writeImageTo call rebuilds the header for that many digits, then writes every
 * pixel row with each digit's bytes in order, padded to four bytes. Load failures are kept for
 * getErrMessage.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.UnSupportedCodeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Random;

import org.apache.log4j.Logger;

public class BMP2ImageGenerator implements IImageGenerator {
	/** Log4j 实例 */
	private static final Logger LOG = Logger.getLogger(BMP2ImageGenerator.class);

	private String name;
	
	/** 图片资源 */
	private String imageFile;
	
	/**
	 * Digits per image, set by setCodeLength; used both to split the code and to size the header
	 * width.
	 */
	private int m_iDigitCount;
	/**
	 * Pixel width of one digit, a tenth of the strip width.
	 */
	private int m_iDigitWidth;
	
	// 每个数字所占字节数目
	private int m_iDigitBytes;
	// 图片高度（点）
	private int m_iImageHeigh;
	// 图片高度（字节）
	private int m_iBytesHeigh;

	/**
	 * Loaded strip; stays null when init failed, which makes writeImageTo throw
	 * IllegalStateException.
	 */
	private BitMapData m_bmpMaterial;

	/**
	 * File size from the last prepareHead, used only to size getImageData's buffer; it is 0 before
	 * the first write, and the buffer then just grows.
	 */
	private int m_iCommonSize;
	/**
	 * 62 bytes: 14-byte file header, 40-byte info header and a two-entry palette, filled by
	 * prepareHead.
	 */
	private byte[] m_aCommonHead;

	private Random m_oNoiseMaker;
	/**
	 * Last exception from loading or header building, shown by getErrMessage and in writeImageTo's
	 * IllegalStateException.
	 */
	private Exception m_eErrMessage;
	
	public BMP2ImageGenerator(String imageFile) {
		this.imageFile = imageFile;
	}

	private BitMapData loadMaterial() throws IdMException {
		// read from ImageFile
		String sImage = imageFile;
		try {
			BitMapData bmpTemp = new BitMapData();
			BitMapInputStream is = new BitMapInputStream(
					new FileInputStream(sImage));
			bmpTemp.load(is);
			is.close();
			return bmpTemp;
		} catch (Exception e) {
			this.m_eErrMessage = e;
			LOG.error("fail to find the verifyImage.bmp under /WEB-INF,"
					+ " or read verifyImage.bmp errror! ", e);
			throw new IdMException("fail to find the verifyImage.bmp under "
					+ "/WEB-INF, or read verifyImage.bmp errror! ", e);
		}
	}

	/**
	 * Serializes an empty BitMapData with the strip's height and palette and a width of digit
	 * width times digit count, keeps its first 62 bytes as the header and returns its file size; a
	 * 100-pixel strip and 4 digits give width 40. Any failure returns 0.
	 */
	private final int prepareHead() {
		byte[] baHeadBuff = this.m_aCommonHead;
		BitMapData bmp = this.m_bmpMaterial;
		int iDigit = this.m_iDigitCount;
		try {
			BitMapData bmpTemp = new BitMapData();
			bmpTemp.setHeight(bmp.getHeight());
			bmpTemp.setWidth(bmp.getWidth() / 10 * iDigit);
			bmpTemp.setPalette(bmp.getPalette());
			byte[] tmpData = bmpTemp.getFileData();
			System.arraycopy(tmpData, 0, baHeadBuff, 0, baHeadBuff.length);
			return bmpTemp.getFileSize();
		} catch (Exception e) {
			this.m_eErrMessage = e;
			e.printStackTrace();
			return 0;
		}
	}

	private int noiseLevel;

	/**
	 * Each AND with the value shifted right 8 bits clears more bits, so higher levels give sparser
	 * noise; only the low byte survives the later write. setNoiseLevel clamps at 4, and 0 or below
	 * gives no noise.
	 */
	private int getNoiseByte() {
		if (noiseLevel > 0) {
			int iNoise = m_oNoiseMaker.nextInt();
			switch (noiseLevel) {
			// Cases fall through: level 4 runs three ANDs, level 3 two, level 2 one, and level 1
			// uses the raw random value.
			case 4:
				iNoise &= (iNoise >> 8);
			case 3:
				iNoise &= (iNoise >> 8);
			case 2:
				iNoise &= (iNoise >> 8);
			case 1:
				break;
			default:
				iNoise = 0;
			}
			return iNoise;
		} else {
			return 0;
		}
	}

	/** 返回生成验证码图片时的异常信息 */
	public Exception getErrMessage() {
		return m_eErrMessage;
	}

	public int getDigitCount() {
		return m_iDigitCount;
	}

	public String getDigitImage() {
		return imageFile;
	}

	public int getNoiseLevel() {
		return noiseLevel;
	}

	/**
	 * Values above 4 become 4; negatives are kept and act as no noise.
	 */
	public void setNoiseLevel(int level) {
		if (level > 4)
			level = 4;

		noiseLevel = level;
	}

	public int getCommonSize() {
		return m_iCommonSize;
	}

	/**
	 * Initial capacity comes from the previous header's file size plus slack, and
	 * ByteArrayOutputStream grows if that is short.
	 */
	public byte[] getImageData(int iVerifyCode) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(m_iCommonSize
				+ 16);
		writeImageTo(iVerifyCode, baos);
		return baos.toByteArray();
	}

	/**
	 * 将>{@code iVerifyCode}的验证码内容写入到输出>{@code os}；
	 * 如果数据从没有被正确初始化过，则抛出IllegalStateException
	 * 
	 * @param iVerifyCode
	 *            验证码
	 * @param os
	 * @throws IOException
	 * 
	 * @see #getErrMessage()
	 */
	public void writeImageTo(int iVerifyCode, OutputStream os)
			throws IOException {
		// Rebuilt on every call, so a changed code length applies at once; if the strip never
		// loaded, prepareHead returns 0 and the null check below throws.
		this.m_iCommonSize = prepareHead();
		if (LOG.isDebugEnabled()) {
			LOG.debug("BMP2ImageGenerator writeImageTo method is called");
		}
		if (this.m_bmpMaterial == null) {
			throw new IllegalStateException("see BMP2ImageGenerator.getErrMessage(): " + getErrMessage());
		}
		LOG.debug("codeLegth:" + getDigitCount());
		LOG.debug("file:" + new File(imageFile).exists());
		os.write(m_aCommonHead);
		// 为拆分获取数字，取另一个与当前数字总数相同的数组，用来处理被拆分的那个数
		int[] iaVerifyDigit = new int[m_iDigitCount];
		// Splits from the right and keeps leading zeros: with 4 digits, 57 becomes 0,0,5,7, and
		// 12345 becomes 2,3,4,5 with the top digit dropped.
		for (int i = m_iDigitCount - 1; i >= 0; i--) {
			iaVerifyDigit[i] = iVerifyCode % 10;
			iVerifyCode = iVerifyCode / 10;
		}
		// 将抽取出的随机数的数字字节转出
		byte[][] srcImageData = this.m_bmpMaterial.getDataBuff();

		// 将图片的全部移动一遍
		for (int i = 0; i < this.m_iBytesHeigh; i++) {
			// 将准备好的当前图片需要的行的像素数据拿出放入srcImageData图片原始像素数组中
			byte[] srcImageLine = srcImageData[i];
			// 循环验证码中数字个数如生成两个数字就循环两次来搜集这两个数字在图片像素中的数据
			for (int j = 0; j < m_iDigitCount; j++) {
				// 每次拿出一个数字来操作
				if (m_iDigitBytes == 1) {
					// 当前数字像素数据是一个字节的直接操作像素点
					char tmpM = (char) (srcImageLine[iaVerifyDigit[j]] ^ getNoiseByte());
					// With one-byte digits the digit value itself is the byte index in the row.
					os.write(tmpM);
				} else {
					// Digit d starts at d times the digit byte width; digit 7 with 2-byte digits
					// starts at byte 14.
					int iOffset = iaVerifyDigit[j] * m_iDigitBytes;
					for (int k = 0; k < m_iDigitBytes; k++) {
						char tmp = (char) (srcImageLine[iOffset++] ^ getNoiseByte());
						os.write(tmp);
					}
				}
			}
			// 每行以4为单位，不足4的用0填充
			int iPadBytes = m_iDigitCount * m_iDigitBytes & 3;
			// The line above parses as (count × bytes) & 3, the row length mod 4; 3 one-byte
			// digits leave 3, so one zero byte pads the row to 4.
			if (iPadBytes != 0) {
				for (int k = iPadBytes; k < 4; k++) {
					os.write(0);
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("BMP2ImageGenerator writeImageTo method end");
		}
	}

	/**
	 * 初始化当前图片验证码的图片信息
	 * 
	 * @see IImageGenerator#init()
	 */
	public void init() throws IdMException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("the verify image url = " + getImageFile());
		}
		// Load failures are only logged, so m_bmpMaterial stays null and the failure shows up in
		// writeImageTo.
		try {
			this.m_bmpMaterial = loadMaterial();
			// A 160-pixel strip gives 16-pixel digits and, at one bit per pixel, 2 bytes per
			// digit; leftover bits are dropped by the division.
			this.m_iDigitWidth = m_bmpMaterial.getWidth() / 10;
			// 整数除8为字节，还有余数就不考虑了
			this.m_iDigitBytes = (this.m_iDigitWidth / 8);
			this.m_iImageHeigh = m_bmpMaterial.getHeight();
			this.m_iBytesHeigh = this.m_iImageHeigh;
			// 文件头、信息头与双色调色板的总长度
			this.m_aCommonHead = new byte[62];
			this.m_oNoiseMaker = new Random(System.currentTimeMillis());

		} catch (IdMException ex) {
			LOG.error(ex.getMessage());
		}
		// Set even when loading failed.
		this.name = "bmpImageGenerator";
	}

	public String getName() {
		return this.name;
	}

	/** 当前图片验证码生成器支持所有表现形式为整型的验证码 */
	public boolean acceptCode(Serializable code) {
		return code instanceof Integer;
	}

	/**
	 * 获取当前生成图片类型为"bmp"
	 * 
	 * @return bmp
	 */
	public String getImageType() {
		return "bmp";
	}

	/**
	 * 将>{@code code}的验证码图片数据写入到输出流>{@code os}
	 * 
	 * @param os
	 *            要写入的输出流
	 * @param code
	 *            要生成图片的验证码
	 * @throws IOException
	 * @throws UnSupportedCodeException
	 */
	public void writeImage(OutputStream os, Serializable code)
			throws IOException, UnSupportedCodeException {
		// Non-Integer codes are rejected before the cast; a null code fails with
		// NullPointerException while the message is built.
		if (!acceptCode(code))
			throw new UnSupportedCodeException("不支持的符号"+ code+ "；符号所在类"+ code.getClass().getName());
		writeImageTo((Integer) code, os);
	}

	public void destroy() {
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * With 0, writeImageTo emits only the 62 header bytes.
	 */
	public void setCodeLength(int codeLength) {
		this.m_iDigitCount = codeLength;
	}

	/**
	 * 获取验证码图片图片的URL
	 * 
	 * @return the digitImage
	 */
	public String getImageFile() {
		return this.imageFile;
	}

	/**
	 * 设置验证码图片的URL
	 * 
	 * @param digitImagePath
	 *        the digitImage to set
	 */
	public void setImageFile(String digitImagePath) {
		this.imageFile = digitImagePath;
	}

}
