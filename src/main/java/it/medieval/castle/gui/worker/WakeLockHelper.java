/*
 * Process-wide holder for a partial CPU wake lock that is reference counted and held while worker
 * tasks run. init must succeed once with a Context before the lock is used. Until then, acquire
 * and release only adjust lockCount and return false. Every acquire must be paired with exactly
 * one release, because the lock is held until its count returns to zero. All methods are static
 * and synchronized on the class.
 */
package it.medieval.castle.gui.worker;

public final class WakeLockHelper
    {
    
    private static android.os.PowerManager powerManager;
    
    private static android.os.PowerManager.WakeLock wakeUpLock;
    private static android.os.PowerManager.WakeLock countedWakeLock;
    
    private static boolean ready;
    private static boolean enabled;
    
    private static int lockCount;
    
    
    public static final synchronized void init(
	    final android.content.Context context)
    	{
    	// Calls after all three objects exist are ignored. If the service lookup or lock creation
    	// throws, nothing is assigned and a later call can try again.
    	if (!isReady())
    	    try
    	        {
    	        final android.os.PowerManager setupManager = (android.os.PowerManager)
    			context.getSystemService(android.content.Context.POWER_SERVICE);
    		
                final android.os.PowerManager.WakeLock setupLockWU =
                    setupManager.newWakeLock(
                        android.os.PowerManager.FULL_WAKE_LOCK |
                        android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        android.os.PowerManager.ON_AFTER_RELEASE,
                    "CASTLE_WU"); //NOI18N
                
                final android.os.PowerManager.WakeLock setupLockWL =
                    setupManager.newWakeLock(
                        android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    "CASTLE_WL"); //NOI18N
                
                // With reference counting, three acquires need three releases; without it, a
                // single release would end the lock.
                setupLockWL.setReferenceCounted(true);
                
                lockCount = 0;
                powerManager = setupManager;
            
                wakeUpLock = setupLockWU;
                countedWakeLock = setupLockWL;
                
                ready = true;
                enabled = true;
    	        }
    	    catch(final Throwable exc)
    	        {}
    	}
    
    
    public static final synchronized boolean acquire()
        {
    	// lockCount changes even when the lock is unavailable, so it counts requests rather than
    	// locks actually held.
    	lockCount += 1;
    	
        if (isEnabled())
            {
            try
                {
                countedWakeLock.acquire();
                return(true);
                }
            catch(final Throwable exc)
                {}
            }
        
        return(false);
        }
    
    public static final synchronized boolean release()
        {
        lockCount -= 1;
        
        if (isEnabled())
            {
            try
                {
                // Releasing more often than acquiring makes the platform throw; that is swallowed
                // here and false is returned.
                countedWakeLock.release();
                return(true);
                }
            catch(final Throwable exc)
                {}
            }
        
        return(false);
        }
    
    private static synchronized boolean isReady()
        {
        return((null != powerManager) && (null != wakeUpLock) && (null != countedWakeLock));
        }
    
    private static synchronized boolean isEnabled()
        {
        return(enabled);
        }
    
    }
