package oracle.spatial.georaster.image;

/**
 * Holds the nodata mapping that RasterImage applies to cell values.
 */
public class GeoRasterImage {
  /**
   * A nodata value (or the range from start, included, to end, excluded), the value it is
   * changed to (null keeps it), and whether its pixels become transparent.
   */
  public static class NodataMapping {
    public Number m_new_value;
    public boolean m_isRange;
    public double m_nodata_start;
    public double m_nodata_end;
    public boolean m_isTransparent;

    public NodataMapping(boolean isRange, double nodataStart, double nodataEnd,
      Number newValue, boolean isTransparent) {
      m_isRange = isRange;
      m_nodata_start = nodataStart;
      m_nodata_end = nodataEnd;
      m_new_value = newValue;
      m_isTransparent = isTransparent;
    }
  }
}
