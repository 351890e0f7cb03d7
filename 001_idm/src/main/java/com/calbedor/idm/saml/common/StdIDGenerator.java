/*
 * Produces random identifiers as uppercase hex strings. Random bytes from a lazily created
 * generator are hashed by a lazily created MessageDigest (MD5 by default), and each digest byte
 * becomes two hex digits until enough bytes are emitted. The generator is SecureRandom loaded by
 * class name, with a time-seeded java.util.Random as the fallback.
 */
package com.calbedor.idm.saml.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * ID生成工具类
 *
 */
public class StdIDGenerator
{

	private static final Logger LOG = Logger.getLogger(StdIDGenerator.class);

	private int defaultFlagLength = 8;

	private Random random = null;

	private String entropy = null;

	private String randomClass = "java.security.SecureRandom";

	private MessageDigest digest = null;

	private String algorithm = DEFAULT_ALGORITHM;

	private static final String DEFAULT_ALGORITHM = "MD5";

	/**
	 * flagLength counts bytes, so the result has twice as many characters, and 0 means 8 bytes (16
	 * characters). After the first pass the buffer is the 16-byte MD5 digest, so flagLength 20
	 * takes two passes: 16 bytes, then 4 more, giving 40 characters. A negative value fails when
	 * the array is created.
	 */
	public String generateID(int flagLength)
	{
		if (flagLength == 0)
		{
			flagLength = defaultFlagLength;
		}

		byte random[] = new byte[flagLength];
		StringBuffer result = new StringBuffer();
		int resultLenBytes = 0;

		synchronized (this)
		{
			while (resultLenBytes < flagLength)
			{
				getRandomBytes(random);
				random = getDigest().digest(random);
				for (int j = 0; j < random.length && resultLenBytes < flagLength; j++)
				{
					// The mask and shift split one byte into two nibbles from 0 to 15, so the byte
					// 0xA7 yields "A" then "7".
					byte b1 = (byte) ((random[j] & 0xf0) >> 4);
					byte b2 = (byte) (random[j] & 0xf);
					if (b1 < 10)
					{
						result.append((char) ('0' + b1));
					}
					else
					{
						result.append((char) ('A' + (b1 - 10)));
					}
					if (b2 < 10)
					{
						result.append((char) ('0' + b2));
					}
					else
					{
						result.append((char) ('A' + (b2 - 10)));
					}
					resultLenBytes++;
				}
			}
		}
		return result.toString();
	}

	private void getRandomBytes(byte bytes[])
	{
		getRandom();
		getRandom().nextBytes(bytes);
	}

	/**
	 * Built once and then reused. The seed computed here reaches only the fallback
	 * java.util.Random.
	 */
	private synchronized Random getRandom()
	{
		if (random == null)
		{
			synchronized (this)
			{
				if (random == null)
				{
					// Init
					long seed = System.currentTimeMillis();
					long t1 = seed;
					char entropy[] = getEntropy().toCharArray();
					for (int i = 0; i < entropy.length; i++)
					{
						// Each entropy character, cast to a byte, is shifted by an amount set by
						// its index mod 8 and XORed into the time-based seed.
						long update = (byte) entropy[i] << i % 8 * 8;
						seed ^= update;
					}
					try
					{
						Class clazz = Class.forName(randomClass);
						// the secure generator seeds itself
						random = (Random) clazz.newInstance();
					}
					catch (Exception e)
					{
						LOG.error(
								"SSOSessionManager.random: "
										+ randomClass, e);
						random = new Random();
						random.setSeed(seed);
					}
					long t2 = System.currentTimeMillis();
					// Seeding that takes over 100 ms is only logged, at debug level.
					if (t2 - t1 > 100L)
					{
						LOG.debug("SSOSessionIdGen.seeding time high! "
								+ randomClass + " " + (t2 - t1));
					}
				}
			}
		}
		return random;
	}

	private synchronized MessageDigest getDigest()
	{
		if (digest == null)
		{
			long t1 = System.currentTimeMillis();
			try
			{
				digest = MessageDigest.getInstance(algorithm);
			}
			catch (NoSuchAlgorithmException e)
			{
				LOG.error("SSOSessionManager.digest: "
								+ "    " + algorithm + "   " + e);
				try
				{
					digest = MessageDigest.getInstance("MD5");
				}
				catch (NoSuchAlgorithmException f)
				{
					LOG.error("SSOSessionManager.digest:"
									+ "   MD5   " + e);
					digest = null;
				}
			}
			long t2 = System.currentTimeMillis();
			if(LOG.isDebugEnabled()){
				LOG.debug("getDigest(): " + (t2 - t1));
			}
		}
		return digest;
	}

	/**
	 * When no entropy has been set, the object's own toString, made of the class name and hash
	 * code, is used instead.
	 */
	private String getEntropy()
	{
		if (entropy == null)
		{
			setEntropy(toString());
		}
		return entropy;
	}

	private void setEntropy(String entropy)
	{
		this.entropy = entropy;
	}
}
