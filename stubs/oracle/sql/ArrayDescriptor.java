// Stand-in for the database vendor's array type descriptor (not available here): the type name.
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor {
  private final String m_typeName;

  private ArrayDescriptor(String typeName) {
    m_typeName = typeName;
  }

  public static ArrayDescriptor createDescriptor(String typeName, Connection conn) {
    return new ArrayDescriptor(typeName);
  }

  public String getName() {
    return m_typeName;
  }
}
