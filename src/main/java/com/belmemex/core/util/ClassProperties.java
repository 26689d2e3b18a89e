package com.belmemex.core.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the resource &lt;name&gt;.properties. Never returns null: a missing resource gives empty
 * properties. With usePrefix only the keys starting with "&lt;name&gt;." are kept, with that prefix
 * stripped; otherwise every key is kept as it stands.
 */
public final class ClassProperties
{
  private static final String EXTENSION = ".properties";

  private static final Log log = LogService.getLog(ClassProperties.class);

  private ClassProperties()
  {
  }

  /**
   * The resource lies beside the class c.
   */
  public static Properties getClassProperties(Class c, String name, boolean usePrefix)
  {
    String resource = name + EXTENSION;
    return load(c.getResourceAsStream(resource), resource, name, usePrefix);
  }

  /**
   * The resource lies in the folder of the package of className; a name without a package, for
   * example "ReplicationServiceImpl", means the root of the class path.
   */
  public static Properties getClassProperties(String className, String name, boolean usePrefix)
  {
    String resource = name + EXTENSION;
    int dot = className.lastIndexOf('.');
    if (dot > 0)
    {
      resource = className.substring(0, dot).replace('.', '/') + '/' + resource;
    }
    ClassLoader loader = ClassProperties.class.getClassLoader();
    return load(loader.getResourceAsStream(resource), resource, name, usePrefix);
  }

  private static Properties load(InputStream in, String resource, String name, boolean usePrefix)
  {
    Properties all = new Properties();
    if (in == null)
    {
      log.debug(new StringBuffer("Resource not found: ").append(resource).toString());
      return all;
    }
    try (InputStream stream = in)
    {
      all.load(stream);
    }
    catch (IOException exception)
    {
      log.error(new StringBuffer("Cannot read resource: ").append(resource).toString(), exception);
    }
    if (!usePrefix)
    {
      return all;
    }
    String prefix = name + '.';
    Properties retval = new Properties();
    for (Iterator iter = all.entrySet().iterator(); iter.hasNext();)
    {
      Map.Entry entry = (Map.Entry)iter.next();
      String key = (String)entry.getKey();
      if (key.startsWith(prefix))
      {
        retval.setProperty(key.substring(prefix.length()), (String)entry.getValue());
      }
    }
    return retval;
  }
}
