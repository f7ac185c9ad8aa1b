/*
 * A GenericHTTPException subtype that adds no state; its one constructor passes all three
 * arguments straight to the superclass.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants;

public class ContentTypeException extends GenericHTTPException {
   private static final long serialVersionUID = 1L;

   public ContentTypeException(String originalException, String webStatusMessage, RESTAPIConstants.StatusCode status) {
      super(originalException, webStatusMessage, status);
   }
}
