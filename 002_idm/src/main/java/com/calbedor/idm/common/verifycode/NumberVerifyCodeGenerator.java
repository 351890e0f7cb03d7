/*
 * Produces numeric verify codes and streams them as images in a servlet response. init takes the
 * code and image generators from the manager's registries, falling back to their defaults. It then
 * rejects an image generator whose type has no entry in the static extension-to-MIME table.
 * getVerifyCode asks the code generator for a new value, and drawChar has the image generator
 * paint a given code into the response with caching turned off. init must run first, because every
 * other method uses the generators it sets, and destroy removes both generators from the shared
 * registries.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.UnSupportedCodeException;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NumberVerifyCodeGenerator
  implements IVerifyCodeGenerator
{
  private static final Logger LOG = Logger.getLogger(NumberVerifyCodeGenerator.class);
  /**
   * Maps file extensions to MIME types. The static block fills it once, and it is read both to
   * validate the image type in init and to set Content-Type in drawChar.
   */
  private static Map fileTypeMapping = new HashMap();

  private IImageGenerator imageGenerator;

  private ICodeGenerator codeGenerator;

  private CodeGeneratorManager codeGeneMgr;

  private ImageGeneratorManager imageGeneMgr;

  public NumberVerifyCodeGenerator()
  {
  }

  public void init(IVerifyCodeManager verifyCodeManager) throws IdMException
  {
    this.codeGeneMgr = verifyCodeManager.getCodeGeneMgr();
    this.imageGeneMgr = verifyCodeManager.getImageGeneMgr();

    String codeGeneratorName = null;
    if (StringHelper.isEmpty(codeGeneratorName))
      this.codeGenerator = this.codeGeneMgr.getDefaultCodeGenerator();
    else {
      this.codeGenerator = this.codeGeneMgr.getCodeGenerator(codeGeneratorName);
    }

    if (this.codeGenerator == null) {
      this.codeGenerator = this.codeGeneMgr.getDefaultCodeGenerator();
    }

    String imageGeneratorName = null;
    if (StringHelper.isEmpty(imageGeneratorName))
      this.imageGenerator = this.imageGeneMgr.getDefaultImageGenerator();
    else {
      this.imageGenerator = this.imageGeneMgr.getImageGenerator(imageGeneratorName);
    }

    if (this.imageGenerator == null) {
      this.imageGenerator = this.imageGeneMgr.getDefaultImageGenerator();
    }
    this.imageGenerator.init();
    // A type such as "bmp" passes, while one missing from the table stops init with an
    // IdMException that names the type.
    if (fileTypeMapping.get(this.imageGenerator.getImageType()) == null) {
      LOG.error("the IImageGenerator type is not rightful!");
      throw new IdMException(getClass().getName() + "不支持IImageGenerator产生的图像类型：" + this.imageGenerator.getImageType());
    }
  }

  public String getVerifyCodeType()
  {
    return "number";
  }

  public Serializable getVerifyCode(int length, String codeContent) {
    // The length is set on the shared code generator, so it is also the length drawChar later
    // reads through getCodeLength().
    this.codeGenerator.setCodeLength(length);

    // With the default RandomNumberGenerator, the returned value is an Integer.
    Serializable iVerifyCode = this.codeGenerator.resetCode();

    if (LOG.isDebugEnabled())
      LOG.debug("verifyCode = " + iVerifyCode.toString());
    return iVerifyCode;
  }

  public void drawChar(HttpServletRequest req, HttpServletResponse resp, Serializable verifyCodeData, int noiseLevel, int torsionResistance)
    throws UnSupportedCodeException, IOException
  {
    // The image is sized from the code generator's current length, which is the last value passed
    // to getVerifyCode.
    this.imageGenerator.setCodeLength(this.codeGenerator.getCodeLength());
    this.imageGenerator.setNoiseLevel(noiseLevel);

    resp.setContentType((String)fileTypeMapping.get(this.imageGenerator.getImageType()));
    // These headers and the past Expires date ask browsers and proxies not to cache the image, so
    // each request shows the current code.
    resp.setHeader("Cache-Control", "no-cache");
    resp.addHeader("Cache-Control", "no-store");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", -1L);
    resp.setDateHeader("max-age", 0L);

    // All headers are set before the output stream is written, since they cannot change once the
    // response is committed.
    this.imageGenerator.writeImage(resp.getOutputStream(), verifyCodeData);
  }

  public void destroy() {
    if (this.imageGenerator != null) {
      // Removal goes through the shared managers, so every other user of the same generator names
      // loses those generators too.
      this.imageGeneMgr.destroyImageGenerator(this.imageGenerator.getName());
    }
    if (this.codeGenerator != null)
      this.codeGeneMgr.destroyCodeGenerator(this.codeGenerator.getName());
  }

  public void drawChar(HttpServletRequest req, HttpServletResponse resp, Serializable verifyCodeData, int noiseLevel, int torsionResistance, int imageLength, int imageHeight)
    throws IOException
  {
    // Delegates to the five-argument form, and the image size arguments are not passed on.
    drawChar(req, resp, verifyCodeData, noiseLevel, torsionResistance);
  }

  static
  {
    // The table also holds audio and video extensions, so init accepts any listed type, not just
    // image types.
    fileTypeMapping.put("swf", "application/x-shockwave-flash");
    fileTypeMapping.put("au", "audio/basic");
    fileTypeMapping.put("snd", "audio/basic");
    fileTypeMapping.put("midi", "audio/midi");
    fileTypeMapping.put("mid", "audio/midi");
    fileTypeMapping.put("mp2", "audio/mpeg");
    fileTypeMapping.put("mp3", "audio/mpeg");
    fileTypeMapping.put("aif", "audio/x-aiff");
    fileTypeMapping.put("aiff", "audio/x-aiff");
    fileTypeMapping.put("aifc", "audio/x-aiff");
    fileTypeMapping.put("ram", "audio/x-pn-realaudio");
    fileTypeMapping.put("ra", "audio/x-pn-realaudio");
    fileTypeMapping.put("wav", "audio/x-wav");

    fileTypeMapping.put("rm", "application/vnd.rn-realmedia");
    fileTypeMapping.put("rmvb", "application/vnd.rn-realmedia");
    fileTypeMapping.put("bmp", "image/bmp");

    fileTypeMapping.put("gif", "image/gif");
    fileTypeMapping.put("jpeg", "image/jpeg");
    fileTypeMapping.put("jpg", "image/jpeg");
    fileTypeMapping.put("jpe", "image/jpeg");
    fileTypeMapping.put("png", "image/png");
    fileTypeMapping.put("svg", "image/svg+xml");
    fileTypeMapping.put("tiff", "image/tiff");
    fileTypeMapping.put("tif", "image/tiff");
    fileTypeMapping.put("wbmp", "image/vnd.wap.wbmp");
    fileTypeMapping.put("ico", "image/x-icon");
  }
}
