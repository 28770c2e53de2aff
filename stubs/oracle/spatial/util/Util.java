// Stand-in for the database vendor's spatial utility class (not available here): the one member used.
package oracle.spatial.util;

import java.sql.Connection;

public class Util {
  /** Returns the name as a quoted SQL identifier. */
  public static String enquoteTableName(Connection conn, String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }
}
