/*
 * Hashes every leaf file in the listing with each configured algorithm in a single read pass, and
 * publishes progress and results through resultParams. The algorithm names come from preferences
 * and are sorted, then published first as the tab list. For each file it publishes a per-algorithm
 * "working" label, then byte progress while reading, then the hex digest or an error label. Result
 * keys have the form "index;algorithm;path". A final "state" entry is published whether the run
 * succeeded, was stopped or failed.
 */
package it.medieval.castle.gui.worker;

import android.content.res.Resources;

import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.Preferences;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.jni.Hex;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Computes the checksums of the listed files with the configured algorithms.
 */
final class ChecksumTask extends BaseProgressTask {
    
    /**
     * Captured at construction. putLabel uses it to turn string resource ids into label text.
     */
    private final Resources resources = getFirstAmbient().getResources();

    /**
     * Maps each algorithm name to its MessageDigest. The digests are reused for every file and
     * reset before each one.
     */
    private final HashMap digestMap = new HashMap();
    private final String[] checksumAlgorithms;

    /**
     * Field initializers run after the superclass constructor returns, so params is already
     * available here. A missing entry leaves this null, and the run then fails with an exception.
     */
    private final ItemList fileListing = (params == null) ? null : (ItemList) params.get("file_listing");

    ChecksumTask(Page[] parents, BatchCallback lifecycle, OperationType op, TypedPreferences state, boolean limited) {
        super(parents, lifecycle, op, state, limited);
        A_Ambient ambient = getFirstAmbient();

        // List of the algorithms
        Set set = Preferences.getStringSet(ambient, "cfg_checksum", Preferences.checksumAlgorithms);
        // TreeSet orders the names, so tabs and result keys use sorted order. For example
        // {"SHA-1","MD5"} becomes ["MD5","SHA-1"].
        checksumAlgorithms = (String[]) (new TreeSet(set)).toArray(new String[0]);
    }

    private final void putLabel(int index, String algo, String path, int resText) {
        // Example: index 0, algorithm "MD5" and path "/a.txt" give "0;MD5;/a.txt". The checksum
        // stored later uses the same key, so the final value replaces this label.
        String key = new StringBuilder(Integer.toString(index)).append(";").append(algo).append(";").append(path).toString();
        String val = resources.getString(resText);
        resultParams.put(key, val);
    }
    

    @Override
    public final TaskFragmentType getSettings() {
        return TaskFragmentType.TFT_UNCLOSABLE;
    }

    @Override
    public final BaseFragment createFragment(Page parent) {
        if (!containsTarget(parent)) {
            return null;
        }
        return ChecksumPathDialog.newInstance(taskId, parent, getPendingProgress(parent));
    }

    @Override
    protected final Throwable runInBackground(Void... params) {
        ItemTreeMap tree;
        
        try {
            
            // make sure there are checksum algorithms
            if ((checksumAlgorithms == null) || (checksumAlgorithms.length <= 0)) {
                throw new Exception("Checksum algorithm list is null or empty (parameter).");
            }
            
            // make sure there is at least one file
            if ((fileListing == null) || (fileListing.isEmpty())) {
                throw new Exception("File listing is null or empty (parameter).");
            }
            
            // publish tab list
            resultParams.put("tab_list", checksumAlgorithms);
            // The map is cleared right after publishing, so the tab list is not sent again with
            // per-file updates.
            publishPartial(resultParams, true);
            resultParams.clear();
            
            // initialize digest
            MessageDigest digest;
            for (String algo : checksumAlgorithms) {
                // MessageDigest.getInstance throws NoSuchAlgorithmException for an unknown name.
                // One bad algorithm therefore ends the whole run through the outer catch.
                digest = MessageDigest.getInstance(algo);
                if (digest != null) {
                    digestMap.put(algo, digest);
                }
            }
            
            // initialize
            super.runInBackground(params);

            // build up file system tree
            tree = new ItemTreeMap(lifecycle);
            tree.load(fileListing);
            
            // This loop body runs at most once, because both paths end in break. It exists so the
            // empty-tree case can leave early.
            while (!isReusable()) {

                // no files to process ?
                if (tree.getFileCount() <= 0) {
                    // With no files, isFolder makes BaseProgressTask.onError pick the folder
                    // notice, and the cleared status text lets that notice show.
                    isFolder = true;
                    setStatus((String)null);
                    break;
                }
                
                String path;
                FileItem value;
                // The same array instance becomes the value of every key, so later publishes
                // report the updated byte count without re-putting entries. For a 1000-byte file
                // the array ends as [1000, 1000].
                long[] progress = new long[2];
                
                // do task
                int n = 0;
                // Entries are visited until the task is stopped. n counts only the leaf files
                // processed, not every tree entry.
                for (Iterator it = tree.entrySet().iterator() ; it.hasNext() && (!isReusable()) ;) {
                    Map.Entry entry = (Map.Entry)it.next();
                    value = (FileItem)entry.getValue();
                    if ((value != null) && (value.getType().isLeaf())) {
                        path = ItemTreeMap.stripPrefix((String) entry.getKey());

                        // add 'working' placeholders to be updated in real time
                        int len;
                        progress[0] = 0;
                        progress[1] = value.getContentLength();
                        for (String algo : checksumAlgorithms) {
                            putLabel(n, algo, path, 2131296791);
                        }
                        publishPartial(resultParams, true);

                        // allocate buffer just ONCE for each file
                        byte[] buf = new byte[((Integer) value.getExtra(57344)).intValue()];

                        // read the file
                        InputStream is = null;
                        try {

                            // reset the digests (one for each algorithm)
                            for (MessageDigest msgDigest : (Collection<MessageDigest>)digestMap.values()) {
                                // Reset is needed because the digests still hold state from the
                                // previous file.
                                msgDigest.reset();
                            }
                            // At this point resultParams holds only this file's labels, because it
                            // was cleared after the previous file.
                            for (String tid : (Set<String>)resultParams.keySet()) {
                                resultParams.put(tid, progress);
                            }
                            is = value.openStream();
                            while (!isReusable()) {
                                // read returns -1 at end of stream. A zero-length read is also
                                // treated as the end.
                                len = is.read(buf);

                                // eof ?
                                if (len <= 0) {
                                    break;

                                // update
                                } else {
                                    progress[0] += len;

                                    // update all the tabs
                                    publishPartial(resultParams, false);

                                    // update all the digests
                                    for (MessageDigest msgDigest : (Collection<MessageDigest>)digestMap.values()) {
                                        msgDigest.update(buf, 0, len);
                                    }
                                }
                            }
                        
                            // store the checksums
                            if (!isReusable()) {
                                
                                // get checksum string
                                MessageDigest msgDigest;
                                String check;
                                for (String algo : checksumAlgorithms) {
                                    msgDigest = (MessageDigest) digestMap.get(algo);
                                    if (msgDigest != null) {
                                        // digest() also resets the MessageDigest, which leaves it
                                        // ready for the next file.
                                        check = Hex.toHex(msgDigest.digest());
                                        if (check != null) {
                                            String checksumPath = new StringBuilder(Integer.toString(n)).append(";").append(algo).append(";").append(path).toString();
                                            resultParams.put(checksumPath, check);
                                        }
                                    }
                                }
                            }

                            // errored
                        } catch (Throwable ex) {
                            // Any failure while reading replaces all of this file's entries with
                            // the error label, so partial digests are discarded.
                            for (String algo : checksumAlgorithms) {
                                putLabel(n, algo, path, 2131296512);
                            }
                        } finally {
                            // The stream is closed on every path, including when openStream itself
                            // failed.
                            MediaUtils.closeStream(is);
                        }

                        // update if there are still files to be processed
                        if (!isReusable()) {
                            // The index advances only when the task was not stopped, which keeps
                            // keys contiguous across finished files.
                            publishPartial(resultParams, true);
                            resultParams.clear();
                            n++;
                        }
                    }
                }
                break;
            }
            
            // success (or stopped, whatever)
            resultParams.put("state", true);
            // The final "state" entry is always published. Its second argument is true only when
            // the task was not stopped.
            publishPartial(resultParams, !isReusable());
            resultParams.clear();
            return null;
            
        } catch (Throwable e) {
            // The failure path publishes the same "state" entry, then returns the exception as the
            // result.
            resultParams.put("state", true);
            publishPartial(resultParams, !isReusable());
            resultParams.clear();
            return e;
        }
    }

}
