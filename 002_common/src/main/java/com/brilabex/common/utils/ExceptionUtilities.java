package com.brilabex.common.utils;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.exceptions.translate.ExceptionTranslator;
import com.brilabex.common.exceptions.translate.GenericExceptionTranslator;
import com.brilabex.logging.LogUtilities;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Turns translator lookup failures into BrilabexRuntimeException with the data-access error code,
 * after logging them.
 */
public class ExceptionUtilities {

  protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExceptionUtilities.class);

  /**
   * Get Exception Translator by invoking the static getInstance method of the
   * given translator class.
   * 
   * @param translatorClass
   * @return the exception translator instance
   */
  public static ExceptionTranslator getExceptionTranslator(Class<?> translatorClass) {
    try {
      // A null parameter array selects a no-argument getInstance. invoke(null) works only if that
      // method is static. Any failure, or a result that is not an ExceptionTranslator, ends in the
      // catch below.
      Class<?>[] args = null;
      Method method = translatorClass.getMethod("getInstance", args);
      return (ExceptionTranslator) method.invoke(null);
    } catch (Exception e) {
      String message = "Error creating exception translator: " + translatorClass.getName();
      _logger.error(message, e);
      throw new BrilabexRuntimeException(ErrorCode.ERROR_DATAACCESS_UNKOWN, message, e);
    }
  }

  /**
   * Get Generic Exception Translator. 
   * 
   * @return the generic exception translator instance
   */
  public static ExceptionTranslator getGenericExceptionTranslator() {
    try {
      return GenericExceptionTranslator.getInstance();
    } catch (DataAccessException e) {
      // Only DataAccessException is converted. The thrown exception has an empty message; the
      // class name appears only in the log.
      _logger.error("Error creating exception translator: " + GenericExceptionTranslator.class.getName(), e);
      throw new BrilabexRuntimeException(ErrorCode.ERROR_DATAACCESS_UNKOWN, "", e);
    }
  }
}
