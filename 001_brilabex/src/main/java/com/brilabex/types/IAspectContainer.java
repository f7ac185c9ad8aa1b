package com.brilabex.types;

import com.brilabex.types.collections.AspectCollection;

/**
 * An object that carries a collection of aspects.
 */
public interface IAspectContainer {
	AspectCollection getAspects();

	void setAspects(AspectCollection aspects);
}
