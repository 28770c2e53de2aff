package oracle.spatial.georaster;

/**
 * One histogram entry: a cell value and how many cells hold it.
 */
public class GeorHistogramEntry {
  private double m_cellValue;
  private long m_count;

  public GeorHistogramEntry(double cellValue, long count) {
    m_cellValue = cellValue;
    m_count = count;
  }

  public double getCellValue() {
    return m_cellValue;
  }

  public long getCount() {
    return m_count;
  }
}
