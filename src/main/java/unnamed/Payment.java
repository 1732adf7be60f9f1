/*
 * Mutable record of one payment, with amounts, parties, accounts, time and status, read and
 * changed through plain getters and setters. A new payment starts in CREATED status and kind 3002.
 * HistoryScreen treats CREATED as unfinished and refuses to delete such payments. It also picks
 * the list label by kind and the icon by status. Identity checks go through matches, which
 * compares only the serial number.
 */
package unnamed;

public final class Payment
    extends Ranked
{
  private String address;
  private String email;
  private String comment;
  private String accountNumber;
  private String description;
  private String payee;
  private String reference;

  /**
   * Stays CREATED until setType is called, so a new payment appears in the history as an
   * unfinished transaction.
   */
  private PaymentStatus type = PaymentStatus.CREATED;
  private Account sourceAccount;
  private Account counterparty;

  private int quantity; // Сумма
  private int commission; // Комиссия
  private int serial;
  private int accountType;

  private long timestamp = 0;
  /**
   * setTimestamp fills this with the last three digits of the timestamp; setMillis can later
   * overwrite it on its own, so it is not kept in step with timestamp.
   */
  private long millis; // Millisecond part of the timestamp

  /**
   * Starts as an empty array, so callers can iterate without a null check until setTags stores
   * something else.
   */
  private String[] tags = new String[0];
  private String memo;
  private String category;
  private long date;

  /**
   * The history list builds its label from address and category when kind is 3001; the default
   * 3002 uses the account number instead.
   */
  private short kind = 3002;
  private short productId;

  public short getKind()
  {
    return kind;
  }

  public void setKind(final short kind)
  {
    this.kind = kind;
  }

  public long getDate()
  {
    return date;
  }

  public String getMemo()
  {
    return memo;
  }

  public String getCategory()
  {
    return category;
  }

  public void setDate(final long date)
  {
    this.date = date;
  }

  public void setMemo(final String memo)
  {
    this.memo = memo;
  }

  public void setCategory(final String category)
  {
    this.category = category;
  }

  public String[] getTags()
  {
    // Returns the stored array itself, so changes to its elements change this payment's tags.
    return tags;
  }

  public void setTags(final String[] tags)
  {
    this.tags = tags;
  }

  public short getProductId()
  {
    return productId;
  }

  public void setProductId(final short productId)
  {
    this.productId = productId;
  }

  public int getAccountType()
  {
    return accountType;
  }

  public void setAccountType(final int accountType)
  {
    this.accountType = accountType;
  }

  public int getSerial()
  {
    return serial;
  }

  public void setSerial(final int serial)
  {
    this.serial = serial;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(final String description)
  {
    this.description = description;
  }

  public String getPayee()
  {
    return payee;
  }

  public void setPayee(final String payee)
  {
    this.payee = payee;
  }

  public Account getSourceAccount()
  {
    return sourceAccount;
  }

  public void setSourceAccount(final Account acc)
  {
    this.sourceAccount = acc;
  }

  public int getQuantity()
  {
    return quantity;
  }

  public void setQuantity(final int quantity)
  {
    this.quantity = quantity;
  }

  public int getCommission()
  {
    return commission;
  }

  public void setCommission(final int commission)
  {
    this.commission = commission;
  }

  public String getAccountNumber()
  {
    return accountNumber;
  }

  public void setAccountNumber(final String accountNumber)
  {
    this.accountNumber = accountNumber;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(final String comment)
  {
    this.comment = comment;
  }

  public boolean matches(final Object object)
  {
    // True only when object is an Integer with the same value as serial; a null, a Long or a
    // String of the same number gives false.
    return new Integer(this.serial).equals(object);
  }

  public String getAddress()
  {
    return address;
  }

  public void setAddress(final String address)
  {
    this.address = address;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(final String email)
  {
    this.email = email;
  }

  public PaymentStatus getType()
  {
    return this.type;
  }

  public void setType(final PaymentStatus type)
  {
    this.type = type;
  }

  public Account getCounterparty()
  {
    return counterparty;
  }

  public void setCounterparty(final Account counterparty)
  {
    this.counterparty = counterparty;
  }

  public void setTimestamp(final long timestamp)
  {
    // The remainder of dividing by 1000; for example 1700000123456 gives millis 456 and stores the
    // full value as timestamp.
    millis = timestamp % 1000L;
    this.timestamp = timestamp;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public void setMillis(final long millis)
  {
    this.millis = millis;
  }

  public long getMillis()
  {
    return millis;
  }

  private short flag = 0;

  public short getFlag()
  {
    return this.flag;
  }

  public void setFlag(short flag)
  {
    this.flag = flag;
  }
  public String getReference()
  {
    return reference;
  }

  public void setReference(String reference)
  {
    this.reference = reference;
  }
}
