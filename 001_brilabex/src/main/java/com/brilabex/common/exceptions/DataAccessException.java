/*
 * Checked exception that always carries an ErrorCode, which may be null, and optionally a web
 * status message and a REST status code, with each constructor choosing which of message, status
 * details and cause it sets. The status code stays null unless one of the two status-taking
 * constructors is used, and getWebStatusMessage falls back to the ordinary exception message when
 * no web message was given.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class DataAccessException extends Exception {
   private static final long serialVersionUID = 1L;
   private ErrorCode ERROR_CODE = null;

   private RESTAPIConstants.StatusCode _status;
   private String _webStatusMessage = null;

   public DataAccessException(ErrorCode errorCode) {
      ERROR_CODE = errorCode;
   }

   public DataAccessException(ErrorCode errorCode, String message) {
      super(message);
      ERROR_CODE = errorCode;
   }

   public DataAccessException(ErrorCode errorCode, String message, String webStatusMessage, RESTAPIConstants.StatusCode statusCode) {
      super(message);
      ERROR_CODE = errorCode;
      _webStatusMessage = webStatusMessage;
      _status = statusCode;
   }

   public DataAccessException(ErrorCode errorCode, String message, Throwable cause) {
      super(message, cause);
      ERROR_CODE = errorCode;
   }

   public DataAccessException(ErrorCode errorCode, String message, String webStatusMessage, RESTAPIConstants.StatusCode statusCode, Throwable cause) {
      super(message, cause);
      ERROR_CODE = errorCode;
      _webStatusMessage = webStatusMessage;
      _status = statusCode;
   }

   public ErrorCode getErrorCode() {
      return ERROR_CODE;
   }

   public RESTAPIConstants.StatusCode getStatusCode() {
      return _status;
   }

   // For example, new DataAccessException(code, "x") returns "x" here, while the one-argument
   // constructor sets no message, so this then returns null.
   public String getWebStatusMessage() {
      if (_webStatusMessage != null) {
         return _webStatusMessage;
      }
      return getMessage();
   }
}
