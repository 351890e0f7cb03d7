/*
 * Stream helper that reads an exact number of bytes, logging through log4j.
 */
package com.calbedor.idm.interact;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class TransferUtil
{
    private static final Logger logger = Logger.getLogger(TransferUtil.class);

    /**
     * 读出指定字节数
     * @param in InputStream
     * @param bytesToRead int 要读的字节数
     * @return byte[] 长度为bytesToRead的数组；若流提前结束，则剩余部分未填充。<br>
     * in为null或bytesToRead不大于0时返回null。
     * @throws IOException IOException 内部抛出
     */
    public static byte[] readBytes(InputStream in, int bytesToRead) throws IOException
    {
        if(in == null)
        {
            logger.warn("in=null!");
            return null;
        }
        if(bytesToRead <= 0)
        {
            logger.warn("bytesToRead<0! it is " + bytesToRead);
            return null;
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("in=" + in + ", bytesToRead=" + bytesToRead);
        }
        // Counts the bytes filled so far and marks where the next read starts.
        int readToBytesRead = 0;
        byte[] bytesRead = new byte[bytesToRead];
        // Loops because a single read may return fewer bytes than requested. For example, if 10
        // bytes are wanted and the stream delivers 4 and then 6, two passes fill the array.
        while(readToBytesRead < bytesToRead)
        {
            int bytesNum = in.read(bytesRead, readToBytesRead, bytesToRead - readToBytesRead);
            // At end of stream the loop stops early. If only 6 of 10 bytes arrive, the last 4 stay
            // zero, and a caller cannot tell them apart from real zero bytes.
            if(bytesNum == -1)
            {
                break;
            }
            readToBytesRead += bytesNum;
        }
        return bytesRead;
    }
}
