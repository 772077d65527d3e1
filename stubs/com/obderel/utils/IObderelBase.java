/*
 * Stand-in for the vendor framework's com.obderel.utils.IObderelBase, the marker base of the
 * IObderel* hook interfaces in com.android.server; ObderelImplFactory builds their
 * implementations.
 */
package com.obderel.utils;

public interface IObderelBase {
}
