package b.d;

import java.io.IOException;

/**
 * Stand-in for the SMB error under its obfuscated name (jCIFS's SmbException), named only in
 * throws clauses: the SMB stand-ins let jCIFS's own SmbException, an IOException too, through.
 */
public class bd extends IOException {
}
