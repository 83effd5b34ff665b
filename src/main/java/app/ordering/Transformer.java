/*
 * Declares one operation turning an expression into another expression or null.
 */
package app.ordering;

import model.Expression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Transformer {
    @Nullable
    Expression transform(@NotNull Expression expression);
}
