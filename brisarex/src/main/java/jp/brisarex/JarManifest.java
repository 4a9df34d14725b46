/*
 * Reads one main-section attribute from a jar manifest, starting from a path, an open JarFile or a
 * Manifest, with each overload passing its result to the next. The Manifest overload stores its
 * argument in a static field, so the one-argument overload can later query the same manifest
 * without reopening the jar. Each failure is printed to standard output and becomes an empty
 * string.
 */
package jp.brisarex;

import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarManifest {
  private static Manifest lastManifest;

  public static String getManifest(String strFile, String strTarget) {
    String strReturn = "";
    try {
      // The jar is closed only after the lookup returns; if the JarFile cannot be opened, the
      // result is an empty string.
      JarFile jarFile = new JarFile(strFile);
      strReturn = getManifest(jarFile, strTarget);
      jarFile.close();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    return strReturn;
  }

  public static String getManifest(JarFile jarFile, String strTarget) {
    String strReturn = "";
    try {
      Manifest manifest = jarFile.getManifest();
      strReturn = getManifest(manifest, strTarget);
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    return strReturn;
  }

  public static String getManifest(Manifest manifest, String strTarget) {
    // Stored before the lookup, so a null manifest (JarFile.getManifest gives null for a jar
    // without one) clears the cache and ends in a caught NullPointerException.
    lastManifest = manifest;
    String strReturn = "";
    try {
      Attributes mainAttributes = manifest.getMainAttributes();
      Set set = mainAttributes.keySet();
      Iterator it = set.iterator();
      while (it.hasNext()) {
        Attributes.Name name = (Attributes.Name)it.next();
        String value = mainAttributes.getValue(name);
        // Names are compared as exact text, so "main-class" does not find "Main-Class"; with no
        // match the result stays empty.
        if (name.toString().equals(strTarget)) {
          strReturn = value;
        }
      }
      return strReturn;
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    return strReturn;
  }
  
  public static String getManifest(String strTarget) {
    String strReturn = "";
    if (lastManifest != null){
    try {
      Attributes mainAttributes = lastManifest.getMainAttributes();
      Set set = mainAttributes.keySet();
      Iterator it = set.iterator();
      while (it.hasNext()) {
        Attributes.Name name = (Attributes.Name)it.next();
        String value = mainAttributes.getValue(name);
        if (name.toString().equals(strTarget)) {
          strReturn = value;
        }
      }
      return strReturn;
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    }
    return strReturn;
  }
  


}
