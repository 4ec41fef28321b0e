/*
 * Intermediate page whose view is a BluetoothSettingsFragment. It inherits icon 0 and uses the
 * page name as its data.
 */
package it.medieval.castle.gui.ambient;

import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.BluetoothSettingsFragment;

public final class DerivedPage extends IntermediatePage
        {
        DerivedPage(final Page descriptor)
        {
        super(descriptor);
        }

        @Override
        public final BasePageFragment createView()
        {
        return BluetoothSettingsFragment.newInstance(getDescriptor());
        }
        }
