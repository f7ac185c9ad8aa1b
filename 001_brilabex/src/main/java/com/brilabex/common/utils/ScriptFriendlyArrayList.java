/*
 * ArrayList with script-style getLength, push and pop, where push appends and pop removes the last
 * element, so the list acts as a stack.
 */
package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.ArrayList;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class ScriptFriendlyArrayList<T> extends ArrayList<T>
{
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public int getLength()
    {
        return this.size();
    }

    public void push(T element)
    {
        this.add(element);
    }

    public T pop()
    {
        // On an empty list this reads index -1, so ArrayList throws IndexOutOfBoundsException.
        T retObj = this.get(this.size() - 1);
        this.remove(this.size() - 1);
        return retObj;
    }

}
