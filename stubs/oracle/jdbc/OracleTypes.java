// Stand-in for the database vendor's JDBC type codes (not available here): the one code used.
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {
  public static final int STRUCT = Types.STRUCT;
}
