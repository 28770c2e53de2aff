/*
 * Finds one stored raster by schema, table, column, raster data table and raster id, and reads its
 * metadata XML once, in the constructor, into a GeoRasterMetadata that getMetadataObject returns
 * from then on. The connection, the names, the id and the database's major and minor version,
 * taken from the connection's metadata, are kept as fields. A single JRaster is built with this
 * object, and getJRaster returns that same instance every time.
 */
package oracle.spatial.georaster;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.NUMBER;

/**
 * A raster that the database holds: where it is stored, its metadata as read when this object is
 * made, and the JRaster that reads and changes its cells.
 */
public class JGeoRaster {
  public static boolean m_debug = false;

  int m_dbMajorVersion;
  int m_dbMinorVersion;

  private Connection m_connection;
  private String m_schemaName;
  private String m_geoRasterTable;
  private String m_geoRasterColumn;
  private String m_rasterDataTable;
  private NUMBER m_rasterID;
  private GeoRasterMetadata m_metadata;
  /**
   * Created during field initialization, which runs before the constructor body assigns the fields
   * above.
   */
  private JRaster m_jraster = new JRaster(this);

  /**
   * Reads the metadata of the raster with this id and raster data table, stored in the given
   * column of schema.table.
   */
  public JGeoRaster(Connection conn, String schemaName, String geoRasterTable,
    String geoRasterColumn, String rasterDataTable, NUMBER rasterID)
    throws SQLException, GeoRasterException {
    m_connection = conn;
    m_schemaName = schemaName;
    m_geoRasterTable = geoRasterTable;
    m_geoRasterColumn = geoRasterColumn;
    m_rasterDataTable = rasterDataTable;
    m_rasterID = rasterID;

    DatabaseMetaData dbmd = conn.getMetaData();
    m_dbMajorVersion = dbmd.getDatabaseMajorVersion();
    m_dbMinorVersion = dbmd.getDatabaseMinorVersion();

    // Schema, table and column are put into the PL/SQL text, while the raster id and raster data
    // table are bound as parameters 1 and 2. A select into that matches no row raises an error,
    // which surfaces as SQLException. The statement is closed by the try block even when execution
    // fails.
    try (CallableStatement cs = conn.prepareCall(
      "declare\n"+
      "  gr sdo_georaster;\n"+
      "begin\n"+
      "select a."+geoRasterColumn+
      " into gr from "+schemaName+"."+geoRasterTable+" a where a."+geoRasterColumn+
      ".rasterid=? and a."+geoRasterColumn+".rasterdatatable=?;\n"+
      "?:=gr.metadata.getClobVal();\n"+
      "end;\n"))
    {
      ((OracleCallableStatement)cs).setNUMBER(1, rasterID);
      cs.setString(2, rasterDataTable);
      // The metadata comes back as a CLOB out parameter and is read as a string; XML that cannot
      // be parsed makes GeoRasterMetadata throw GeoRasterException.
      cs.registerOutParameter(3, Types.CLOB);
      cs.execute();
      m_metadata = new GeoRasterMetadata(cs.getString(3));
    }
  }

  /**
   * The cast is unchecked, so any object that is not a Struct throws ClassCastException.
   */
  static Struct getOracleSTRUCTJS(Object object) {
    return (Struct)object;
  }

  public Connection getConnection() {
    return m_connection;
  }

  public String getSchemaName() {
    return m_schemaName;
  }

  public String getGeoRasterTable() {
    return m_geoRasterTable;
  }

  public String getGeoRasterColumn() {
    return m_geoRasterColumn;
  }

  public String getRasterDataTable() {
    return m_rasterDataTable;
  }

  public NUMBER getRasterID() {
    return m_rasterID;
  }

  public GeoRasterMetadata getMetadataObject() {
    return m_metadata;
  }

  public JRaster getJRaster() {
    return m_jraster;
  }
}
