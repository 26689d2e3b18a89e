/*
 * Checks how ClassProperties reads the cptest resource for this class. In prefix mode only keys
 * starting with "cptest." are kept, with that prefix removed. In plain mode, looked up by class
 * name, both keys are kept as written. A missing resource gives empty properties.
 */
package com.belmemex.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ClassPropertiesTest
{
  @Test
  public void prefixModeKeepsOnlyPrefixedKeysStripped()
  {
    Properties p = ClassProperties.getClassProperties(ClassPropertiesTest.class, "cptest", true);
    assertEquals(1, p.size());
    assertEquals("5000", p.getProperty("timeout.min"));
  }

  @Test
  public void plainModeByNameKeepsEveryKeyAsItStands()
  {
    Properties p = ClassProperties.getClassProperties(ClassPropertiesTest.class.getName(), "cptest",
        false);
    assertEquals(2, p.size());
    assertEquals("5000", p.getProperty("cptest.timeout.min"));
    assertEquals("rs", p.getProperty("app.runtime.dir"));
  }

  @Test
  public void missingResourceGivesEmpty()
  {
    assertTrue(ClassProperties.getClassProperties(ClassPropertiesTest.class, "none", true).isEmpty());
    // The name "none" names no class, and the result is still empty.
    assertTrue(ClassProperties.getClassProperties("none", "none", false).isEmpty());
  }
}
