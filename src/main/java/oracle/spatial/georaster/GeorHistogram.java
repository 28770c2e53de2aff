package oracle.spatial.georaster;

/**
 * A histogram: entries in ascending cell value order.
 */
public class GeorHistogram {
  private GeorHistogramEntry[] m_entries = new GeorHistogramEntry[0];

  public void setValueAndCount(GeorHistogramEntry[] entries) {
    m_entries = entries;
  }

  public GeorHistogramEntry[] getValueAndCount() {
    return m_entries;
  }
}
