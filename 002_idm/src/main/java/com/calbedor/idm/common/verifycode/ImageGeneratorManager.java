/*
 * Holds image generators keyed by getName(), together with a default generator, in static fields
 * shared by every instance. Adding a generator runs its init() and then stores it, replacing any
 * entry with the same name. Destroying a generator removes it first and then calls its destroy().
 * init(imageFile) registers a BMP2ImageGenerator built from the given string, and
 * NumberVerifyCodeGenerator later takes the default from here.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.exception.IdMException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImageGeneratorManager
{
  private static final Logger LOG = Logger.getLogger(ImageGeneratorManager.class);
  protected static Map imageGenerators = new HashMap();
  protected static IImageGenerator defaultImageGenerator;

  public IImageGenerator getDefaultImageGenerator()
  {
    // Without an explicit default, the first HashMap value is used, and since that order is not
    // defined, the choice among several generators is not fixed.
    if ((defaultImageGenerator == null) && (imageGenerators.size() > 0))
      defaultImageGenerator = ((IImageGenerator)imageGenerators.values().iterator().next());

    return defaultImageGenerator;
  }

  public IImageGenerator getImageGenerator(String codeName)
  {
    return ((IImageGenerator)imageGenerators.get(codeName));
  }

  public void addImageGenerator(IImageGenerator generator)
    throws IdMException
  {
    if (generator == null) {
      return;
    }
    if (LOG.isDebugEnabled()) LOG.debug("init a imageGenerator!");
    // If init() throws IdMException, the generator is never stored.
    generator.init();
    imageGenerators.put(generator.getName(), generator);
    if (LOG.isDebugEnabled()) LOG.debug("finish initing an imageGenerator!");
  }

  public void destroyImageGenerator(String codeName)
  {
    IImageGenerator gen = (IImageGenerator)imageGenerators.remove(codeName);
    if (gen != null)
      gen.destroy();
  }

  public void setImageGenerators(List generators)
    throws IdMException
  {
    for (int i = 0; i < generators.size(); i++) {
      // Each element is cast, so an entry that is not an IImageGenerator throws
      // ClassCastException. Any failure stops the loop, and entries added before it stay
      // registered.
      IImageGenerator generator = (IImageGenerator)generators.get(i);
      addImageGenerator(generator);
    }
  }

  public void setDefaultImageGenerator(IImageGenerator defaultImageGenerator) throws IdMException
  {
    // The default is stored before registration, so it stays set even if init() then throws.
    ImageGeneratorManager.defaultImageGenerator = defaultImageGenerator;
    addImageGenerator(defaultImageGenerator);
  }

  public void init(String imageFile) throws IdMException
  {
    if (LOG.isDebugEnabled()) LOG.debug("call the ImageGeneratorManager's init()");
    addImageGenerator(new BMP2ImageGenerator(imageFile));
  }
}
