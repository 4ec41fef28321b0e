/*
 * Page with a fixed icon resource whose view is always a LogFragment bound to this page's
 * descriptor.
 */
package it.medieval.castle.gui.ambient;

import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.LogFragment;

public final class DefaultPage extends BasePage
        {
        DefaultPage(final Page descriptor)
        {
        super(descriptor);
        }

        @Override
        public final int getIconResId()
        {
        return 2130837740;
        }

        @Override
        public final BasePageFragment createView()
        {
        return LogFragment.newInstance(getDescriptor());
        }
        }
