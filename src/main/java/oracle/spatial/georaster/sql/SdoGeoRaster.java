package oracle.spatial.georaster.sql;

import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.NUMBER;

/**
 * The database's reference to a raster: its raster data table and raster id.
 */
public class SdoGeoRaster {
  private String m_rasterDataTable;
  private NUMBER m_rasterID;

  public SdoGeoRaster(JGeoRaster georaster) {
    m_rasterDataTable = georaster.getRasterDataTable();
    m_rasterID = georaster.getRasterID();
  }

  public String getRasterDataTable() {
    return m_rasterDataTable;
  }

  public NUMBER getRasterID() {
    return m_rasterID;
  }
}
