/*
 * Keeps a registry of code generators keyed by each generator's getName() value, plus a default
 * generator. Both live in static fields, so every manager instance shares them. Adding a generator
 * runs its init() before storing it, and removing one runs its destroy(). Each construction
 * registers a new RandomNumberGenerator, which replaces any earlier one stored under the same
 * name.
 */
package com.calbedor.idm.common.verifycode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeGeneratorManager
{
  protected static Map codeGenerators = new HashMap();
  protected static ICodeGenerator defaultCodeGenerator;

  public CodeGeneratorManager()
  {
    init();
  }

  public ICodeGenerator getDefaultCodeGenerator()
  {
    // When no default has been set, the first value the HashMap iterates is chosen, and HashMap
    // order is not defined.
    if ((defaultCodeGenerator == null) && (codeGenerators.size() > 0))
      defaultCodeGenerator = ((ICodeGenerator)codeGenerators.values().iterator().next());

    return defaultCodeGenerator;
  }

  public ICodeGenerator getCodeGenerator(String codeName)
  {
    return ((ICodeGenerator)codeGenerators.get(codeName));
  }

  public void addCodeGenerator(ICodeGenerator generator)
  {
    if (generator == null) {
      return;
    }
    generator.init();
    codeGenerators.put(generator.getName(), generator);
  }

  public void destroyCodeGenerator(String codeName)
  {
    ICodeGenerator gen = (ICodeGenerator)codeGenerators.remove(codeName);
    if (gen != null)
      gen.destroy();
  }

  public void setCodeGenerators(List generators)
  {
    for (int i = 0; i < generators.size(); i++) {
      addCodeGenerator((ICodeGenerator)generators.get(i));
    }
  }

  public void setDefaultCodeGenerator(ICodeGenerator defaultCodeGenerator) {
    // A null argument clears the default, and addCodeGenerator then returns without registering
    // anything.
    CodeGeneratorManager.defaultCodeGenerator = defaultCodeGenerator;
    addCodeGenerator(defaultCodeGenerator);
  }

  public void init()
  {
    addCodeGenerator(new RandomNumberGenerator());
  }
}
