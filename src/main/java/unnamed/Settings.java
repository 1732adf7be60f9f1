package unnamed;

/**
 * A product record. The arrays start empty rather than null, so callers can read their length
 * at once. Strings stay null and shorts stay 0 until set. Setters store the given references as
 * they are.
 */
public final class Settings extends Ranked {
  private int transactionCount = 0;
  private ReportItem[] receipts = new ReportItem[0];
  private String deviceId;
  private String cashierName;
  private String operatorName;
  private short productId;
  private Bounds[] feeRules = new Bounds[0];
  private short sortOrder;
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

  public final short getProductId() {
    return productId;
  }

  public final void setProductId(short productId) {
    this.productId = productId;
  }

  public final Bounds[] getFeeRules() {
    return feeRules;
  }

  public final void setFeeRules(Bounds[] feeRules) {
    this.feeRules = feeRules;
  }

  public final short getSortOrder() {
    return sortOrder;
  }

  public final void setSortOrder(short sortOrder) {
    this.sortOrder = sortOrder;
  }

  public final short getPageSize() {
    return pageSize;
  }

  public final void setPageSize(short pageSize) {
    this.pageSize = pageSize;
  }
}
