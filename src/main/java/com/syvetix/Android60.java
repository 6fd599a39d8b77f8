/*
 * Offers biometric or device-credential authentication for the activity held in
 * MyUtils.m_activity. hasBiometric checks availability, and cliShowBiometric shows the prompt. The
 * outcome comes back later through MyUtils.m_platform.onAuthenticateResultNative, paired with the
 * caller's reason.
 */
package com.syvetix;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class Android60 {

    public static boolean hasBiometric(){
        // Any code other than BIOMETRIC_SUCCESS, such as missing hardware or nothing enrolled,
        // makes this return false.
        int ret = BiometricManager.from(MyUtils.m_activity).canAuthenticate();
        if( ret == BiometricManager.BIOMETRIC_SUCCESS ) return true;
        return false;
    }

    /**
     * Returns true as soon as the prompt is requested, because the real result arrives
     * asynchronously. Success reports an empty status, an error such as the user dismissing the
     * prompt reports "cancelled", and a biometric that is read but not recognized reports
     * "failed".
     */
    public static boolean cliShowBiometric(final String reason){
        Executor executor  = ContextCompat.getMainExecutor(MyUtils.m_activity);
        BiometricPrompt bp = new BiometricPrompt(MyUtils.m_activity, executor,
                new BiometricPrompt.AuthenticationCallback(){
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        MyUtils.m_platform.onAuthenticateResultNative(reason,"cancelled");
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        MyUtils.m_platform.onAuthenticateResultNative(reason,"");
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        MyUtils.m_platform.onAuthenticateResultNative(reason,"failed");
                    }
                }
        );

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("User Authentication for SyveTix")
                .setSubtitle("Please authenticate to proceed with this action")
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();

        bp.authenticate(promptInfo);
        return true;
    }

}
