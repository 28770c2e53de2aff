package oracle.spatial.georaster;

/**
 * A grayscale: entries in ascending cell value order.
 */
public class GeorGrayscale {
  private GeorGrayscaleEntry[] m_entries = new GeorGrayscaleEntry[0];

  public void setGrayscale(GeorGrayscaleEntry[] entries) {
    m_entries = entries;
  }

  public GeorGrayscaleEntry[] getGrayscale() {
    return m_entries;
  }
}
