/*
 * Maps each kind of background operation to the worker class that performs it, and builds new
 * instances of that class when asked. When the enum initialises, each constant looks up its
 * worker's declared constructor and caches it. That constructor takes the target pages, the batch
 * callback, the operation type, the parameters and a fragment flag. createOperation later calls
 * the cached constructor and passes the constant itself as the operation type, so each created
 * task knows its own kind.
 */
package it.medieval.castle.gui.worker;

import java.lang.reflect.Constructor;

public enum OperationType
    {
    
    /**
     * Every listed class must declare a constructor with exactly the signature looked up below,
     * and its instances must be castable to WorkerTask2. Otherwise createOperation returns null
     * for that constant.
     */
    OP_WAIT                 (WaitWorker.class),
    OP_WRITE_CSUM           (ChecksumWorker.class),
    OP_DATA_CONN_DELETE     (RemoveUuidsTask.class),
    OP_DATA_CONN_UPDATE     (ReplaceUuidTask.class),
    OP_FILE_GOTO            (GotoWorker.class),
    OP_FILE_HOME            (HomeWorker.class),
    OP_FILE_ENTER           (EnterWorker.class),
    OP_FILE_LEAVE           (LeaveWorker.class),
    OP_FILE_BACKTO          (BackToWorker.class),
    OP_FILE_REFRESH         (RefreshWorker.class),
    OP_FILE_SEARCH          (FileSearchTask.class),
    OP_FILE_STREAMING       (OpenFileTask.class),
    OP_FILE_BUFFERING       (OpenFileTask2.class),
    OP_FILE_DISCONNECT      (GracefulWorker.class),
    OP_FILE_ARCHIVE_OPEN    (ArchiveOpenWorker.class),
    OP_FILE_ARCHIVE_CORE    (ArchiveScanWorker.class),
    OP_FILE_SHOW_BOOK       (BookmarkListTask.class),
    OP_FILE_TREE            (TreeExpandTask.class),
    OP_FILE_CREATEFILE      (FolderCreateWorker.class),
    OP_FILE_CREATEPATH      (ItemResolveWorker.class),
    OP_FILE_EDIT_SPARM      (OpenAbsBookWorker.class),
    OP_FILE_COMPRESS_PARM   (FileListingTask.class),
    OP_FILE_COMPRESS_WORK   (ArchiveTask.class),
    OP_FILE_EXTRACT         (ArchiveExtractTask.class),
    OP_FILE_INFO            (FileDetailsTask.class),
    OP_FILE_CHECK           (ChecksumTask.class),
    OP_FILE_TEST_ARCH       (ArchiveCrcWorker.class),
    OP_FILE_TEST_FILE       (ChecksumFileWorker.class),
    OP_FILE_TRANSFER        (FileMoveWorker.class),
    OP_FILE_SHARE           (ShareWorker.class),
    OP_FILE_DELETE          (FileDeleteWorker.class),
    OP_FILE_RENAME          (NamedListingWorker.class),
    OP_FILE_HIDDEN          (FlaggedListingWorker.class),
    OP_FILE_BOOKMARKS_HOME  (BookmarkParentWorker.class),
    OP_FILE_BOOKMARKS       (BookmarkStatusWorker.class),
    OP_FILE_CLIPBOARD       (ConnectionFilesWorker.class),
    OP_FILE_CONNECT_NET     (NetServerTask.class),
    OP_FILE_CONNECT_BT      (BluetoothPbapTask.class),
    OP_SEND_CONNECT_BT      (BluetoothOppTask.class),
    OP_SEND_BLUETOOTH       (BluetoothSendWorker.class);
    
    /**
     * Cached reflective constructor. It is null when the lookup failed, and then every
     * createOperation call for this constant returns null.
     */
    private final Constructor constructor;
    
    
    private OperationType(final Class type)
        {
    	Constructor buildCtor = null;
    	
    	try
            {
    		// getDeclaredConstructor also finds non-public constructors. setAccessible then lets
    		// newInstance call them from this enum.
    		buildCtor = type.getDeclaredConstructor(
    					it.medieval.castle.gui.ambient.Page[].class,
    					BatchCallback.class,
    					OperationType.class,
    					it.medieval.castle.gui.dialog.TypedPreferences.class,
    					boolean.class);
    		
    		buildCtor.setAccessible(true);
            }
    	catch(final Throwable exc)
            {}
    	
        // A failed lookup is swallowed. The constant still exists but cannot create tasks.
        constructor = buildCtor;
        }
    
    
    /**
     * Builds a new, unstarted task of this constant's worker class. Any failure is printed and
     * yields null, so callers must check the result. This includes a null cached constructor and
     * an exception thrown by the worker's own constructor.
     */
    public final WorkerTask2 createOperation(
    	final it.medieval.castle.gui.ambient.Page[] targets,
    	final BatchCallback callback,
    	final it.medieval.castle.gui.dialog.TypedPreferences params,
    	final boolean useFragment)
        {
    	WorkerTask2 newTask = null;
    	
    	try
            {
    		newTask = (WorkerTask2)constructor.newInstance(
				targets,
				callback,
				this,
				params,
				useFragment
				);
            }
    	catch(final Throwable exc)
            {
    		exc.printStackTrace();
            }
        
    	return(newTask);
        }
        
    }
