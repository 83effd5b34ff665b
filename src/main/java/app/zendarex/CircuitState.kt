/*
 * Lists three circuit states, closed, open and half-open, in that declaration order.
 */
package app.zendarex

enum class CircuitState { CLOSED, OPEN, HALF_OPEN }
