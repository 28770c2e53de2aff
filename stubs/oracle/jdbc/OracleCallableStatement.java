// Stand-in for the database vendor's JDBC driver interface of that name (not available here).
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
}
