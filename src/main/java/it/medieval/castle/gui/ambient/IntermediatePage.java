/*
 * Abstract layer that adds only a package-private constructor over BasePage.
 */
package it.medieval.castle.gui.ambient;

public abstract class IntermediatePage extends BasePage
        {
        IntermediatePage(final Page descriptor)
        {
        super(descriptor);
        }
        }
