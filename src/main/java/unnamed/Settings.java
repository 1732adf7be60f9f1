package unnamed;

/**
 * Plain settings holder. The arrays start empty rather than null, so callers can read their length
 * at once. Strings stay null and shorts stay 0 until set. Setters store the given references as
 * they are.
 */
public final class Settings extends Ranked {
  private int transactionCount = 0;
  private ReportItem[] receipts = new ReportItem[0];
  private String deviceId;
  private String cashierName;
  private String operatorName;
  private short fontSize;
  private Bounds[] cards = new Bounds[0];
  private short dayLimit;
  private short pageSize;
  
  public final int getTransactionCount() {
    return transactionCount;
  }

  public final void setTransactionCount(int transactionCount) {
    this.transactionCount = transactionCount;
  }

  public final ReportItem[] getReceipts() {
    return receipts;
  }

  public final void setReceipts(ReportItem[] receipts) {
    this.receipts = receipts;
  }

  public final String getDeviceId() {
    return deviceId;
  }

  public final void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public final String getCashierName() {
    return cashierName;
  }

  public final void setCashierName(String cashierName) {
    this.cashierName = cashierName;
  }

  public final String getOperatorName() {
    return operatorName;
  }

  public final void setOperatorName(String operatorName) {
    this.operatorName = operatorName;
  }

  public final short getFontSize() {
    return fontSize;
  }

  public final void setFontSize(short fontSize) {
    this.fontSize = fontSize;
  }

  public final Bounds[] getCards() {
    return cards;
  }

  public final void setCards(Bounds[] cards) {
    this.cards = cards;
  }

  public final short getDayLimit() {
    return dayLimit;
  }

  public final void setDayLimit(short dayLimit) {
    this.dayLimit = dayLimit;
  }

  public final short getPageSize() {
    return pageSize;
  }

  public final void setPageSize(short pageSize) {
    this.pageSize = pageSize;
  }
}
