package b.d;

/**
 * Stand-in for the SMB listing filter under its obfuscated name (jCIFS's SmbFileFilter).
 */
public interface bf {
    boolean a(be file);
}
