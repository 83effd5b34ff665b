/*
 * Answers the scanner SDK's license checks with fixed values: 200 to start, true for every module.
 */
package app.ids

import com.lantavia.scanner.ILicenseActivator

object ScannerLicenseActivator : ILicenseActivator {
    override fun CanStartSDK(): Int {
        return 200
    }

    override fun moduleOK(module: Int): Boolean {
        return true
    }
}
