// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit

/** The kit's entity provider; the SDK uses only its class loader for the kit's entity classes. */
class EntityProvider
