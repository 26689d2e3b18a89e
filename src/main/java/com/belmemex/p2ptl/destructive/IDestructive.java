package com.belmemex.p2ptl.destructive;

/**
 * Implemented by objects that hold network or file resources and release them explicitly.
 */
public interface IDestructive
{
    /**
     * Releases the resources of the object; a destructed object is not reused.
     */
    public void destruct();
}
