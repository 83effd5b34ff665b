package app.redeem

/**
 * Only DryRunBehaviour makes redeemCode send a second, applying request after the code is
 * accepted.
 */
sealed class RedeemBehaviour {
    /**
     * Apply behaviour: the code is applied without the dry_run param.
     */
    object ApplyBehaviour : RedeemBehaviour()
    /**
     * Dry run behaviour: uses the dry_run param and re-applies the code if possible.
     */
    object DryRunBehaviour : RedeemBehaviour()
    /**
     * Verify behaviour: uses the dry_run=true param and doesn't re-apply the code.
     */
    object VerifyBehaviour : RedeemBehaviour()
}
