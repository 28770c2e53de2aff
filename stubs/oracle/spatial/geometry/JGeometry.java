// Stand-in for the database vendor's geometry class (not available here): a geometry type code
// (dimensions * 1000 + type), an SRID (0 for none), element info and ordinates, stored to and
// loaded from an MDSYS.SDO_GEOMETRY struct made by the connection.
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

public class JGeometry {
  private final int m_gtype;
  private final int m_srid;
  private final int[] m_elemInfo;
  private final double[] m_ordinates;

  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
    m_gtype = gtype;
    m_srid = srid;
    m_elemInfo = elemInfo;
    m_ordinates = ordinates;
  }

  public int getGType() {
    return m_gtype;
  }

  public int getDimensions() {
    return m_gtype / 1000;
  }

  public int getSRID() {
    return m_srid;
  }

  public int[] getElemInfo() {
    return m_elemInfo;
  }

  public double[] getOrdinatesArray() {
    return m_ordinates;
  }

  /** Returns {minX, minY, maxX, maxY}. */
  public double[] getMBR() {
    double[] mbr = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int i = 0; i + 1 < m_ordinates.length; i += getDimensions()) {
      mbr[0] = Math.min(mbr[0], m_ordinates[i]);
      mbr[1] = Math.min(mbr[1], m_ordinates[i + 1]);
      mbr[2] = Math.max(mbr[2], m_ordinates[i]);
      mbr[3] = Math.max(mbr[3], m_ordinates[i + 1]);
    }
    return mbr;
  }

  public static JGeometry loadJS(Struct struct) throws SQLException {
    if (struct == null) return null;
    Object[] a = struct.getAttributes();
    return new JGeometry(((Number)a[0]).intValue(), ((Number)a[1]).intValue(), (int[])a[3], (double[])a[4]);
  }

  public static Struct store(JGeometry geometry, Connection conn) throws SQLException {
    return storeJS(geometry, conn);
  }

  public static Struct storeJS(JGeometry geometry, Connection conn) throws SQLException {
    if (geometry == null) return null;
    return conn.createStruct("MDSYS.SDO_GEOMETRY", new Object[] {
      geometry.m_gtype, geometry.m_srid, null, geometry.m_elemInfo, geometry.m_ordinates});
  }
}
