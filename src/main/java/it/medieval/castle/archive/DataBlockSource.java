package it.medieval.castle.archive;

/* Stream exposing internal byte buffers; located through wrapping streams by StreamUtils.findDataBlockSource */
public interface DataBlockSource 
{
	public byte[] getBytes();
	
	public byte[] getDigest();
}
