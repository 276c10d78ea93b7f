/*
 * Returns the argument itself when it is already a HashMap, otherwise a new HashMap copying its
 * entries.
 */
package in.net.telneren.utils;

import java.util.HashMap;
import java.util.Map;

public class MapConverter {

  public static HashMap<String,String> convertMapToHashMap(Map<String, String> map) {

      return map instanceof HashMap
              ? (HashMap<String, String>) map
              : new HashMap<>(map);
  }

}
