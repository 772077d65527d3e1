package com.android.internal.telephony.modemexception;

import com.android.internal.telephony.util.IExtBase;

/**
 * Extension point for modem exception handling. It declares no hooks yet, so ExtImplManager's
 * default instance is all a phone without an ExtModemExceptionImpl gets.
 */
public interface IExtModemException extends IExtBase {
}
