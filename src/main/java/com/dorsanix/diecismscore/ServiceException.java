package com.dorsanix.diecismscore;

/**
 * A failure of the portal's service, with the kind of problem.
 */
public class ServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public enum Type { LoginProblem, ServiceProblem }

  private final Type type;

  public ServiceException(String message, Type type) {
    super(message);
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
