package com.brilabex.dsl.engine.adapters;

// Stand-in for a platform function exposed to scripts: here only a type that script-to-JSON conversion refuses.
public abstract class BaseFunction extends org.mozilla.javascript.BaseFunction
{
	private static final long serialVersionUID = 1L;
}
