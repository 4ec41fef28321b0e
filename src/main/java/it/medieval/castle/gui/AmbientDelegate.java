/*
 * Adapts one Ambient key to the NameMapper, FileConflictResolver and BatchCallback interfaces.
 * Code that needs these callbacks can hold this object rather than an ambient instance. Because
 * the key is resolved on every call, each call reaches whatever A_Ambient.findByKey returns at
 * that moment.
 */
package it.medieval.castle.gui;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.NameMapper;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.BatchCallback;
import it.medieval.castle.gui.worker.FileConflictPolicy;
import it.medieval.castle.gui.worker.FileConflictResolver;
import it.medieval.castle.gui.worker.OperationType;

/**
 * Forwards each call to A_Ambient.findByKey(ambient), looked up again on every call. When that
 * returns null, resolve and resolveName return null and the batch callbacks are dropped.
 */
public final class AmbientDelegate implements NameMapper, FileConflictResolver, BatchCallback {

  /**
   * Used only as the lookup argument to findByKey; no method here reads anything else from it.
   */
  private final Ambient ambient;

  /**
   * Stores the key only; no lookup happens until a callback runs.
   */
  public AmbientDelegate(Ambient ambient) {
    this.ambient = ambient;
  }

  @Override
  public final FileConflictPolicy resolve(Object object, Object target, boolean multiple, boolean replaced) {
    // Not cached, so a lookup that starts returning null, or another instance, takes effect on the
    // next call.
    FileConflictResolver resolver = A_Ambient.findByKey(ambient);
    FileConflictPolicy policy = null;
    if (resolver != null) {
      // The flags are forwarded unchanged; this class adds no policy of its own.
      policy = resolver.resolve(object, target, multiple, replaced);
    }
    return policy;
  }

  @Override
  public final String resolveName(FileItem item, String target, int count) {
    NameMapper mapper = A_Ambient.findByKey(ambient);
    String name = null;
    if (mapper != null) {
      name = mapper.resolveName(item, target, count);
    }
    return name;
  }

  @Override
  public final void onBatchBegin(Page[] batchControllers, OperationType type, TypedPreferences extras) {
    BatchCallback listener = A_Ambient.findByKey(ambient);
    if (listener != null) {
      listener.onBatchBegin(batchControllers, type, extras);
    }
  }

  @Override
  public final void onBatchEnd(Page[] batchControllers, OperationType type, TypedPreferences extras) {
    BatchCallback listener = A_Ambient.findByKey(ambient);
    if (listener != null) {
      listener.onBatchEnd(batchControllers, type, extras);
    }
  }
}
