// Stand-in for the database vendor's JDBC driver interface of that name (not available here):
// only the member this library calls.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

public interface OraclePreparedStatement extends PreparedStatement {
  void setNUMBER(int parameterIndex, NUMBER value) throws SQLException;
}
