package com.android.server.connectivity;

/** Hook returned by BaseZswSystemServiceFactory.createZswVpn; no member of it is called yet. */
public interface IZswVpn {
}
