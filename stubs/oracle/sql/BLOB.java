// Stand-in for the database vendor's BLOB type (not available here): a working in-memory
// java.sql.Blob. It is read whole or in part, written at a position, and refuses use once freed.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class BLOB implements Blob {
  private byte[] m_data = new byte[0];
  private boolean m_freed = false;

  private byte[] data() throws SQLException {
    if (m_freed) throw new SQLException("The BLOB was freed");
    return m_data;
  }

  public long length() throws SQLException {
    return data().length;
  }

  public byte[] getBytes(long pos, int length) throws SQLException {
    byte[] data = data();
    int from = (int)(pos - 1);
    return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
  }

  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(data());
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    int from = (int)(pos - 1);
    if (from + len > data().length) m_data = Arrays.copyOf(m_data, from + len);
    System.arraycopy(bytes, offset, m_data, from, len);
    return len;
  }

  public OutputStream setBinaryStream(long pos) throws SQLException {
    data();
    return new OutputStream() {
      private long m_pos = pos;

      public void write(int b) throws IOException {
        write(new byte[] {(byte)b}, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException {
        try {
          m_pos += setBytes(m_pos, b, off, len);
        } catch (SQLException e) {
          throw new IOException(e);
        }
      }
    };
  }

  public void free() {
    m_freed = true;
  }

  /**
   * Partial streams, position and truncate throw SQLFeatureNotSupportedException in this stub,
   * while the driver's BLOB implements them.
   */
  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(byte[] pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(Blob pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void truncate(long len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }
}
