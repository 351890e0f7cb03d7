/*
 * Generates and renders captcha codes. getVerifyCode picks random characters from the sets chosen
 * by the digits in codeContent. drawChar paints each character at a random angle on a white image,
 * adds single noise pixels, and streams the result as a PNG that must not be cached. A
 * SecureRandom drives every random choice; init and destroy do nothing.
 */
package com.calbedor.idm.common.verifycode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 混合验证码: 字符取自codeContent中数字所选的字符集(1数字, 2小写字母, 3大写字母, 可组合如"123"),
 * 每个字符按torsionResistance(度)随机倾斜, 加noiseLevel个干扰点, 输出PNG图片.
 */
public class MixVerifyCodeGenerator implements IVerifyCodeGenerator
{
  private static final String[] CHAR_SETS = { "23456789", "abcdefghjkmnpqrstuvwxyz", "ABCDEFGHJKLMNPQRSTUVWXYZ" };

  private final Random random = new SecureRandom();

  public void init(IVerifyCodeManager verifyCodeManager)
  {
  }

  public String getVerifyCodeType()
  {
    return "mix";
  }

  public Serializable getVerifyCode(int length, String codeContent)
  {
    StringBuilder chars = new StringBuilder();
    for (int i = 0; i < CHAR_SETS.length; i++) {
      // '1' + i is an int code point, so indexOf looks for the characters '1', '2' and '3'. For
      // example, "13" selects digits plus uppercase, 32 characters in all.
      if (codeContent != null && codeContent.indexOf('1' + i) >= 0)
        chars.append(CHAR_SETS[i]);
    }
    // A null codeContent, or one with no recognized digit, falls back to digits only.
    if (chars.length() == 0)
      chars.append(CHAR_SETS[0]);
    StringBuilder code = new StringBuilder(length);
    // A length of zero or less yields an empty code.
    for (int i = 0; i < length; i++)
      code.append(chars.charAt(random.nextInt(chars.length())));
    return code.toString();
  }

  public void drawChar(HttpServletRequest req, HttpServletResponse resp, Serializable verifyCode, int noiseLevel, int torsionResistance)
    throws IOException
  {
    // Uses a default image size of 185 by 65 pixels.
    drawChar(req, resp, verifyCode, noiseLevel, torsionResistance, 185, 65);
  }

  public void drawChar(HttpServletRequest req, HttpServletResponse resp, Serializable verifyCode, int noiseLevel, int torsionResistance, int imageLength, int imageHeight)
    throws IOException
  {
    String text = String.valueOf(verifyCode);
    BufferedImage image = new BufferedImage(imageLength, imageHeight, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, imageLength, imageHeight);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Splits the width into one more cell than there are characters, leaving a margin. Four
    // characters at width 185 give cells of 37.
    int cell = imageLength / (text.length() + 1);
    // The font size is the smaller of three quarters of the height and one and a half cells, and
    // at least 8. With 65 and 37 that is min(48, 55), so 48.
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(imageHeight * 3 / 4, cell * 3 / 2))));
    for (int i = 0; i < text.length(); i++) {
      AffineTransform origin = g.getTransform();
      // The baseline sits at three quarters of the height, and x starts half a cell in: 18, 55, 92
      // and 129 for cells of 37.
      g.translate(cell / 2 + i * cell, imageHeight * 3 / 4);
      // The angle is uniform over whole degrees from -t to t; for t = 30 that is -30 to 30. A
      // negative t always gives a fixed rotation of |t| degrees.
      g.rotate(Math.toRadians(random.nextInt(2 * Math.max(0, torsionResistance) + 1) - torsionResistance));
      // Each color component stays below 150, so characters stay darker than the white background.
      g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
      g.drawString(text.substring(i, i + 1), 0, 0);
      // Restoring the transform keeps the translations and rotations from piling up across
      // characters.
      g.setTransform(origin);
    }
    for (int i = 0; i < noiseLevel; i++)
      image.setRGB(random.nextInt(imageLength), random.nextInt(imageHeight), random.nextInt(0xFFFFFF));
    g.dispose();

    resp.setContentType("image/png");
    // These headers stop caching, so every request shows the newly drawn image.
    resp.setHeader("Cache-Control", "no-cache");
    resp.addHeader("Cache-Control", "no-store");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", -1L);
    ImageIO.write(image, "png", resp.getOutputStream());
  }

  public void destroy()
  {
  }
}
