/*
 * Page that reports its own fixed icon resource and builds its view as a RandomPageFragment bound
 * to this page's descriptor.
 */
package it.medieval.castle.gui.ambient;

import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.RandomPageFragment;

public final class AlternatePage extends BasePage
        {
        AlternatePage(final Page descriptor)
        {
        super(descriptor);
        }

        @Override
        public final int getIconResId()
        {
        return 2130837742;
        }

        @Override
        public final BasePageFragment createView()
        {
        return RandomPageFragment.newInstance(getDescriptor());
        }
        }
