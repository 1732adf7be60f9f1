/*
 * Holds one product's settings as plain data, with a getter and setter per field and no checks or
 * derived values. Getters return the stored arrays themselves, so changing an element through them
 * changes this record.
 */
package unnamed;

/**
 * A product record. The arrays start empty rather than null, so callers can read their length
 * at once. Strings stay null and shorts stay 0 until set. Setters store the given references as
 * they are.
 */
public final class Settings extends Ranked {
  private int nominal = 0;
  private ReportItem[] accountTypes = new ReportItem[0];
  private String iconName;
  private String templateName;
  private String operatorName;
  private short productId;
  private Bounds[] feeRules = new Bounds[0];
  private short sortOrder;
  private short productType;
  
  public final int getNominal() {
    return nominal;
  }

  public final void setNominal(int nominal) {
    this.nominal = nominal;
  }

  public final ReportItem[] getAccountTypes() {
    return accountTypes;
  }

  public final void setAccountTypes(ReportItem[] accountTypes) {
    this.accountTypes = accountTypes;
  }

  public final String getIconName() {
    return iconName;
  }

  public final void setIconName(String iconName) {
    this.iconName = iconName;
  }

  public final String getTemplateName() {
    return templateName;
  }

  public final void setTemplateName(String templateName) {
    this.templateName = templateName;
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

  public final short getProductType() {
    return productType;
  }

  public final void setProductType(short productType) {
    this.productType = productType;
  }
}
