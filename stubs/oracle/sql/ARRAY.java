// Stand-in for the database vendor's ARRAY type (not available here): a java.sql.Array over the
// elements it is given. Only getArray and getBaseTypeName are served.
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

public class ARRAY implements Array {
  private final ArrayDescriptor m_descriptor;
  private final Object m_elements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) {
    m_descriptor = descriptor;
    m_elements = elements;
  }

  public Object getArray() {
    return m_elements;
  }

  public String getBaseTypeName() {
    return m_descriptor.getName();
  }

  /**
   * Unlike the driver's ARRAY, which reports element types and serves every overload, this stub
   * throws here and in all getArray and getResultSet variants except plain getArray.
   */
  public int getBaseType() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Object getArray(long index, int count) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getResultSet() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getResultSet(long index, int count) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void free() {
  }
}
