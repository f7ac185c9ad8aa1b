package com.brilabex.dsl.engine.adapters;

// Stand-in for an entity's service exposed to scripts as a function: here only a type that script-to-JSON conversion refuses.
public abstract class VirtualFunction extends org.mozilla.javascript.BaseFunction
{
	private static final long serialVersionUID = 1L;
}
