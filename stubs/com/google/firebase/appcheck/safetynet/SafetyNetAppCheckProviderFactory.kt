// Stand-in for Firebase App Check's SafetyNet provider factory (no registry serves it here); it
// makes no attestation.
package com.google.firebase.appcheck.safetynet

import com.google.firebase.appcheck.AppCheckProviderFactory

class SafetyNetAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = SafetyNetAppCheckProviderFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
