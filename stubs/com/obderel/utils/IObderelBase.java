package com.obderel.utils;

/**
 * Stand-in for the vendor framework's marker interface of the system-server hook contracts
 * (IObderel*). Minimal form: the marker only.
 */
public interface IObderelBase {
}
