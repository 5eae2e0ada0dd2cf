// Stand-in for the maker's network library, which can't be had here: only what this project calls.
package com.lorvovio.network.sdk;

/**
 * The backend's answer: {code, message, result}. Success is code 200.
 */
public class BaseResponse<T> {
  private int code;
  private String message;
  private T result;

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public T getResult() {
    return result;
  }

  public boolean isSuccess() {
    return code == 200;
  }
}
