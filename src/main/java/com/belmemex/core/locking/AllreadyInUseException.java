package com.belmemex.core.locking;

/**
 * Thrown by LockService when the key is held already.
 */
public class AllreadyInUseException extends Exception
{
  public AllreadyInUseException(String key)
  {
    super(key);
  }
}
