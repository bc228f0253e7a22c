/*
 * A RuntimeException carrying a numeric error code and an optional reason. CommonCode supplies
 * negated HTTP status numbers, and getMessage returns the reason, so the message is null when no
 * reason is given.
 */
package co.pritevio.vertx.util;

public class ErrorCodeException extends RuntimeException {
  private final int errorCode;
  private final String reason;

  public enum CommonCode {
    /**
     * Each code is the negative of the matching HTTP status, for example NOT_FOUND is -404; pass
     * code() to a constructor.
     */
    BAD_ARGUMENT(-400),
    UNAUTHORIZED(-401),
    FORBIDDEN(-403),
    NOT_FOUND(-404),
    TOO_LARGE(-413),
    UNPROCESSED(-422);
    private final int errorCode;

    CommonCode(int errorCode) {
      this.errorCode = errorCode;
    }

    public int code() {
      return errorCode;
    }
  }

  public ErrorCodeException(int errorCode) {
    this(null, errorCode);
  }

  public ErrorCodeException(int errorCode, String reason) {
    this(null, errorCode, reason);
  }

  public ErrorCodeException(Throwable cause, int errorCode) {
    this(cause, errorCode, null);
  }

  /**
   * Every other constructor delegates here, with an absent cause or reason left null.
   */
  public ErrorCodeException(Throwable cause, int errorCode, String reason) {
    super(cause);
    this.errorCode = errorCode;
    this.reason = reason;
  }

  public int errorCode() {
    return errorCode;
  }

  public String reason() {
    return reason;
  }

  @Override
  public String getMessage() {
    return reason();
  }
}
