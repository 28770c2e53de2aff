/*
 * Holds colormap entries in an array that starts empty; the setter stores the given array as is,
 * and both getters read from it.
 */
package oracle.spatial.georaster;

/**
 * A colormap: entries in ascending cell value order.
 */
public class GeorColormap {
  private GeorColormapEntry[] m_entries = new GeorColormapEntry[0];

  public void setColormapEntries(GeorColormapEntry[] entries) {
    m_entries = entries;
  }

  public GeorColormapEntry[] getColormapEntries() {
    return m_entries;
  }

  public GeorColormapEntry getColormapEntry(int index) {
    return m_entries[index];
  }
}
