/*
 * Holds a result or an error in one immutable body, and Lombok's @Getter generates the getters for
 * its three fields.
 */
package com.rennero.stockmanagement.model;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.Getter;

/**
 * The body of every stock management answer: {"success":..,"data":..,"error":..}.
 */
@Getter
public class ApiResponse {

  private final boolean success;
  private final Object data;
  private final String error;

  private ApiResponse(boolean success, Object data, String error) {
    this.success = success;
    this.data = data;
    this.error = error;
  }

  public static ApiResponse success(Object data) {
    return new ApiResponse(true, data, null);
  }

  public static ApiResponse failure(Throwable t) {
    // A throwable without a message reports its class name, so error is never null in a failure
    // body.
    return new ApiResponse(false, null, t.getMessage() != null ? t.getMessage() : t.getClass().getName());
  }

  /** A success answers 200, a failure 500, both with this body. */
  public Response toJerseyResponse() {
    return Response.status(success ? Response.Status.OK : Response.Status.INTERNAL_SERVER_ERROR)
        .entity(this).type(MediaType.APPLICATION_JSON).build();
  }
}
