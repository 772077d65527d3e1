/*
 * Adds adjustAssistBundle to the Obderel base type; by default it leaves the Bundle unchanged.
 */
package com.android.server.policy;

import android.os.Bundle;

import com.obderel.utils.IObderelBase;

public interface IObderelPhoneWindowManager extends IObderelBase {
    default public void adjustAssistBundle(Bundle bundle){};
}
