/*
 * String constants for the NFC library; SERVICE_NAME_NFC is the name CaeNfcAdapter passes to
 * ServiceManager.getService, and the rest are an action string and key names.
 */
package com.obderel.cae.libs.nfc;

public class CaeNfcConstants {
    public static final String SERVICE_NAME_NFC = "cae_nfc";
    public static final String ACTION_FORCE_FW_DOWNLOAD = "com.obderel.cae.action.nfcffd";
    public static final String CAE_NFC_DND_POLL_MASK = "nfc_dnd_poll_mask";
    public static final String CAE_NFC_VENDOR_OID = "cae_nfc_vendor_oid";
    public static final String CAE_NFC_VENDOR_GID = "cae_nfc_vendor_gid";
    public static final String CAE_NFC_VENDOR_PAYLOAD = "cae_nfc_vendor_payload";
}
