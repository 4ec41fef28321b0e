package it.medieval.castle.gui.ambient;

import java.util.Arrays;

/**
 * Tipo di pagina, descritto da una sequenza gerarchica di codici interi:
 * ogni codice in più specializza il tipo precedente.
 */
public enum PageType
        {
        /**
         * No arguments gives an empty code array, so toString gives "[]" and matches(PT_UNKNOWN)
         * is true for every type.
         */
        PT_UNKNOWN,

        PT_LOG(15),

        PT_FILE              (1),
        PT_FILE_LOCAL        (1, 1),
        PT_FILE_BLUETOOTH    (1, 2),
        PT_FILE_BLUETOOTH_OPP(1, 2, 1),
        PT_FILE_BLUETOOTH_FTP(1, 2, 2),
        PT_FILE_BLUETOOTH_PBAP(1, 2, 3),
        PT_FILE_NETWORK      (1, 3),
        PT_FILE_NETWORK_SAMBA(1, 3, 1),
        PT_FILE_NETWORK_FTP  (1, 3, 2),
        PT_FILE_NETWORK_SFTP (1, 3, 3),

        PT_SERVER(2),

        PT_SEND(3),
        PT_SEND_BLUETOOTH(3, 1);

        private final int[] codes;

        /**
         * The array is copied, so the constant owns its codes.
         */
        PageType(final int... codes)
        {
        this.codes = ((codes != null) ? (int[]) codes.clone() : null);
        }

        /**
         * Ricava il tipo dalla forma prodotta da <i>toString()</i>.
         */
        public static final PageType parseType(final String json)
        {
        String[] arr;
        int[]    seq;

        if ((json != null) && (json.length() >= 2))
          if (((arr = json.substring(1, json.length() - 1).split(",")) != null) && (arr.length > 0))
            {
            seq = new int[arr.length];
            try
              {
              for (int x = 0; x < seq.length; x++)
                seq[x] = Integer.parseInt(arr[x].trim());

              // Codes must stay unique across constants, or the earliest declared one wins.
              for (final PageType pt : values())
                if (Arrays.equals(seq, pt.codes))
                  return pt;
              }
            catch (final Throwable t)
              {}
            }

        return PT_UNKNOWN;
        }

        /**
         * Vero se questo tipo è uguale o una specializzazione di quello
         * indicato (o se quello indicato non ha codici).
         */
        public final boolean matches(final PageType pt)
        {
        if ((pt == null) || (pt.codes == null) || (pt.codes.length <= 0))
          return true;

        if ((this.codes != null) && (this.codes.length >= pt.codes.length))
          {
          for (int x = 0; x < pt.codes.length; x++)
            if (this.codes[x] != pt.codes[x])
              return false;

          return true;
          }

        return false;
        }

        @Override
        public final String toString()
        {
        return Arrays.toString(this.codes);
        }
        }
