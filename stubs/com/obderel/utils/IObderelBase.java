// Stand-in for the vendor's marker interface (com.obderel.utils) of the hooks that its
// implementation factory builds.
package com.obderel.utils;

public interface IObderelBase {
}
