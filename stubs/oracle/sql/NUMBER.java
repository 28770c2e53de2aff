// Stand-in for the database vendor's NUMBER type (not available here): an exact decimal number.
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER {
  private final BigDecimal m_value;

  public NUMBER(long value) {
    m_value = BigDecimal.valueOf(value);
  }

  public double doubleValue() {
    return m_value.doubleValue();
  }
}
