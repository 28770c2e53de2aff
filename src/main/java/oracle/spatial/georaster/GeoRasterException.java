package oracle.spatial.georaster;

/**
 * Thrown when a raster or its image cannot be built or read.
 */
public class GeoRasterException extends Exception {
  public GeoRasterException(String message) {
    super(message);
  }
}
