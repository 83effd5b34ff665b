package firewall

/**
 * A firewall status update waiting to be applied; IdsManager.getPendingUpdate never has one.
 */
class FirewallStatus
