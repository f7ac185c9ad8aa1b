package com.brilabex.entities.collections;

// Stand-in for the platform's entity collection: here only a type that script-to-JSON conversion refuses.
public abstract class RootEntityCollection
{
}
