package com.brilabex.common.processors;

/**
 * A linkage error or NullPointerException raised by a service of an extension object, told apart
 * from ordinary service failures.
 */
public class ReflectionProcessorExtensionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ReflectionProcessorExtensionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
