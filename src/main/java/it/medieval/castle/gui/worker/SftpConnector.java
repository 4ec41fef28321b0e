/*
 * Opens and closes an SFTP connection for one server entry in four steps: create the session,
 * connect with host key verification, authenticate the user, then open the SFTP channel. connect
 * increments a shared counter after each of the first two steps and publishes it as the "state"
 * parameter, so the task's progress display can follow along. Before each later step it checks the
 * task's isReusable flag, which becomes true once the task is cancelled or stopped, and if set it
 * stops there and returns null. Any failed step calls release and returns an exception instead of
 * throwing. createHandler and getBasePath use the session and channel that a completed connect
 * leaves behind.
 */
package it.medieval.castle.gui.worker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * {@link ProtocolWorker} implementation for SFTP protocol.
 *
 */
final class SftpConnector
	extends ProtocolWorker
	{
	
	/**
	 * Assigned by connect and set back to null by release.
	 */
	private it.medieval.castle.core.ssh.sftp.SftpSession session;
        
	private it.medieval.castle.core.ssh.sftp.SftpClient channel;
	
	/**
	 * The server entry cast to its SFTP subtype. Passing any other NetServer subtype to the
	 * constructor fails with ClassCastException.
	 */
	private final it.medieval.castle.gui.servers.SftpConnection connection;
	
	
	public SftpConnector(final it.medieval.castle.gui.servers.NetServer server)
		{
		super();
		
		connection = (it.medieval.castle.gui.servers.SftpConnection)server;
		}
	
	
	@Override
	public final it.medieval.castle.cache.BaseItemAccess createHandler(
		final it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem buddyList)
		{
		// Wraps the current session and channel. Call it only after connect returned null and
		// before release, otherwise the file system receives null fields.
		return(new it.medieval.castle.sftp.SftpFileSystem(buddyList, session, channel));
		}
	
	@Override
	public final Throwable connect(
		final WorkerTask2 task,
		final String pinCode,
		final it.medieval.castle.gui.dialog.TypedPreferences params,
		final AtomicInteger counter)
		{
		Throwable error;
        /*
         * Session creation.
         */
        try
            {
            // error stays null unless the channel step fails; every earlier failure returns
            // directly.
            error = null;
            
            synchronized(connection)
                {
                session = new it.medieval.castle.core.ssh.sftp.SftpSession(connection.getHost(),
                   connection.getPort());
                }
            }
        catch(final Throwable exc)
            {
            /*
             * Releases what was created during initialization.
             */
            release();
            
            // Each message is prefixed with the step that failed. For example, a refused host
            // gives "SFTP connect:" followed by the cause's own message.
            return(new Exception("SFTP connection initialization:\n" + exc.getMessage()));
            }
        
        // The counter is shared with the caller. Starting from 0 it reads 1 here and 2 after
        // connecting. force=true bypasses the publish throttle so every step is shown.
        params.put("state", counter.incrementAndGet()); //NOI18N
        task.publishPartial(params, true);
        
        /*
         * Each following step runs only while the
         * operation has not been cancelled.
         */
        if (!task.isReusable())
            {
            /*
             * Remote host connect and validation.
             */
            try
                {
                // The verifier gets the first target page's ambient and the connection entry. It
                // is installed before connect so the host key is checked while connecting.
                final it.medieval.castle.gui.security.SftpHostKeyVerifier keyVerifyDialog =
                    new it.medieval.castle.gui.security.SftpHostKeyVerifier(task.getFirstAmbient(), connection);
                
                session.setHostKeyVerifier(keyVerifyDialog);
                
                session.connect();
                }
            catch(final Throwable exc)
                {
                /*
                 * Connection or host key verification failed.
                 */
                release();
                
                return(new Exception("SFTP connect:\n" + exc.getMessage()));
                }
            
            params.put("state", counter.incrementAndGet()); //NOI18N
            task.publishPartial(params, true);
            
            if (!task.isReusable())
                {
                /*
                 * User authentication, with key file or
                 * with user name and password.
                 */
                try
                    {
                    // A configured key file path selects key authentication, and the decrypted
                    // pinCode value is passed along with the key. Without a key file path, user
                    // name and password are used instead.
                    if (connection.hasFilePath())
                        {
                        /*
                         * Authentication attempt with key file.
                         */
                        final File fFile = new File(connection.getFilePath());
                        
                        // A missing key file is reported as an authentication failure before the
                        // key is used.
                        if (!fFile.exists())
                             throw new Exception("SSH key file does not exists!");
                        
                        session.authenticateWithKey(connection.getUser(),fFile,
                            connection.decryptPassword(pinCode));
                        }
                    else
                        {
                        /*
                         * Authentication attempt with user name and
                         * password.
                         */
                        session.authenticatePassword(connection.getUser(),
                            connection.decryptPassword(pinCode));
                        }
                    }
                catch(final Throwable exc)
                    {
                    /*
                     * Connection will be released.
                     */
                    release();
                    
                    return(new Exception("SFTP authentication:\n" + exc.getMessage()));
                    }
                
                if (!task.isReusable())
                    {
                    /*
                     * SFTP channel opening over the session.
                     */
                    try
                        {
                        synchronized(connection)
                            {
                            channel = new it.medieval.castle.core.ssh.sftp.SftpClient(session, (byte)0);
                            }
                        
                        // Remote names use UTF-8 when the entry has no charset configured.
                        channel.setEncoding(connection.hasCharset() ? connection.getCharset() : "UTF-8");
                        }
                    catch(final Throwable exc)
                        {
                        /*
                         * Releases all previously created resources.
                         */
                        release();
                        // Unlike the earlier steps, this failure does not return at once; the
                        // error reaches the single return below.
                        error = new Exception("SFTP session initialization:\n" + exc.getMessage());
                        }
                    }
                }
            }
        
        return(error);
		}
	
	@Override
	public final void release()
		{
		// Each close runs in its own try, so a throw or a null field does not keep the session
		// from closing or the fields from being cleared. A null field occurs, for example, when
		// connect failed before the channel existed.
		synchronized(connection)
	        {
	        try
	            {
	            channel.disconnect();
	            }
	        catch(final Throwable exc)
                {}
	        
            try
                {
                session.close();
                }
            catch(final Throwable exc)
                {}
            
	        try
	            {
	            channel = null;
		        session = null;
	            }
	        catch(final Throwable exc)
                {}
	        }
		}
	
	@Override
	public final String getBasePath()
		throws IOException
		{
		// Needs an open channel, so it is valid only after a successful connect.
		return(channel.canonicalize("")); //NOI18N
		}
	
	}
