/*
 * Packs the console's state map into one Base64 string that the page sends back, and unpacks it
 * again. Each key and each value is followed by the delimiter, so {os=zeninfo.jsp} becomes "os" +
 * delim + "zeninfo.jsp" + delim before encoding.
 */
package net.galnevan.console;

import io.utils.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class State
{
  private static final String delim = "a_fnordx";
  public static String encodestate(HashMap<String, String> state)
  {
    Iterator<Map.Entry<String, String>> it = state.entrySet().iterator();
    StringBuffer sb = new StringBuffer();
    while (it.hasNext())
    {
      Map.Entry<String, String> pairs = it.next();
      String k = pairs.getKey();
      String v = pairs.getValue();
      sb.append(k);
      sb.append(delim);
      sb.append(v);
      sb.append(delim);
    }
    return Base64.encodeString(sb.toString());
  }
  
  /**
   * Input that cannot be decoded yields an empty map instead of an error.
   */
  public static HashMap<String, String> decodestate(String in)
  {
    HashMap<String, String> ret = new HashMap<String, String>();
    String in2;
    try
    {
      in2 = Base64.decodeString(in);
    }
    catch (Exception e)
    {
      return ret;
    }
    
    // if the same key appears more than once, the later value clobbers the earlier one.
    int pos = 0;
    int end = in2.indexOf(delim, pos);
    // Each pass reads a key up to one delimiter and its value up to the next, then looks for the
    // following key.
    while (end != -1)
    {
      String k = in2.substring(pos, end);
      pos = end + delim.length();
      end = in2.indexOf(delim, pos);
      String v = in2.substring(pos, end);
      pos = end + delim.length();
      end = in2.indexOf(delim, pos);
      ret.put(k, v);
    }
    return ret;   
  }
}
