/*
 * Tracks cached audio items for the current cache file in an AudioCacheMap and coordinates helper
 * services through local broadcasts. Requests come in as onStartCommand actions or as public calls
 * made through the binder. Downloads go to FileDownloader, cache files are written by
 * AudioCacheSaver and read by AudioCacheLoader, and finished items of other cache files go to
 * AudioCacheUpdater. Four inner receivers take those helpers' replies, update the map,
 * re-broadcast AudioCache actions to clients and count active downloads to decide when to save and
 * leave the foreground. Shared state includes currentFilename, the in-flight save and load names,
 * the change and save timestamps behind isDirty, and a static filename-to-map registry.
 */
package com.fennenix.colinde.craciun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheListener so that callers can push downloaded, progress and status updates.
 * Each update is forwarded to the current map and does nothing once onDestroy has set cacheMap to
 * null.
 */
@SuppressWarnings({" Convert2Diamond", "WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheListener {
    // Static registry of cache file name to map, shared by every instance in the process.
    // registerCache creates it lazily, so lookupCache returns null until the first registration.
    // Because the registry outlives a switch, switchCache can reuse a map already registered for a
    // name instead of creating a fresh one and reloading it.
    private static Map<String, AudioCacheMap> cacheMaps;
    // -----------------------------------------------------------------------------------------
    LocalBroadcastManager broadcastManager;
    // -----------------------------------------------------------------------------------------
    AudioCacheMap cacheMap;

    // An empty name means no cache file has been chosen. startSaving ignores empty names, so
    // nothing is saved while it is empty, and switchCache merges the unnamed map into the next
    // file's cache instead of saving it.
    private String currentFilename = "";
    // Name of the save in flight. startSaving refuses another save of the same name until the
    // saver's SAVED, CANCELLED or ERROR reply resets it to "". onCreate and onDestroy also reset
    // it when they register or unregister the saver receiver.
    private String savingFilename;
    // Name of the load in flight, guarded the same way by startLoading. It is reset by the
    // loader's CANCELLED, FILE_NOT_FOUND and ERROR replies for that name, and by a LOADED reply
    // for the current file.
    private String loadingFilename;
    // A file to load once the pending save finishes. Each saver reply starts loading it and
    // empties it, and startLoading empties it when that name is loaded directly.
    private String nextFilename = "";
    // isDirty compares these two timestamps. lastChangeTime is stamped on every map status change
    // and after a load; lastSaveTime is stamped when a SAVED reply arrives. Example: a change at
    // 1000 and a SAVED reply at 1200 give clean; a later change at 1300 makes the cache dirty
    // again.
    private long lastSaveTime;
    private long lastChangeTime;
    // -----------------------------------------------------------------------------------------
    private NotificationCompat.Builder notificationBuilder;
    // Posts progress updates under the same id as the foreground notification, so each update
    // replaces the notification shown by startForeground.
    private NotificationManager notificationManager;
    // -----------------------------------------------------------------------------------------
    private FileDownloaderReceiver downloaderReceiver;
    // Each receiver is non-null exactly while it is registered. onCreate registers it only if it
    // is null, and onDestroy unregisters it and sets it to null, so a receiver is never registered
    // twice on the same LocalBroadcastManager.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // -----------------------------------------------------------------------------------------
    private AudioCacheListener.StatusListener clientStatusListener;
    // -----------------------------------------------------------------------------------------
    private int activeDownloads;
    // Keys whose download was started by download() or reported DOWNLOADING. Created lazily and
    // set back to null whenever it empties, which is why isPending checks for null first.
    // activeDownloads counts downloads started by download(); each reply for a pending or
    // current-file key decrements it and clamps it at zero, and reaching zero triggers a save and
    // leaves the foreground.
    private Set<String> pendingDownloads;
    // -----------------------------------------------------------------------------------------
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        // Relays the map's delete result to clients, either as a DELETED broadcast or as an ERROR
        // broadcast whose localized message names the path.
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // -----------------------------------------------------------------------------------------
    private AudioCacheListener.StatusListener mapStatusListener =
            new AudioCacheListener.StatusListener() {

                // Every status change in the map stamps lastChangeTime, which makes isDirty true
                // so the next saveCurrent writes the file. The change is then broadcast as
                // STATUS_CHANGE with the enum name in STATUS and the key in FILE, and passed on to
                // the client listener if one is set.
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheState status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(AudioCacheService.Extra.STATUS, status.name())
                            .putExtra(AudioCacheService.Extra.FILE, key));
                    if (clientStatusListener != null) {
                        clientStatusListener.onStatusChanged(key, status);
                    }
                }
            };

    // -----------------------------------------------------------------------------------------

    public AudioCacheService() {
        // The map built here has only the delete listener. onCreate attaches mapStatusListener, so
        // status changes made before onCreate neither mark the cache dirty nor reach clients.
        cacheMap = new AudioCacheMap(mapListener);
    }

    // These three setters return silently when there is no map, for example after onDestroy has
    // set cacheMap to null.
    @Override
    public final void setDownloaded(final String key, final boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    @Override
    public final void setProgress(final String key, final int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    @Override
    public final void setStatus(final String key, final CacheItem.CacheState value) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, value);
        }
    }

    // Each bind gets a fresh ServiceBinder holding this instance, so bound clients can call the
    // public methods directly on the service.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    // Runs before any onStartCommand or onBind call. It sets up the broadcast manager, the
    // notification channel, the map and the four receivers that later calls depend on.
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create notification channel on Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id used in getNotificationBuilder.
            // Notification channels exist only from API 26, and creating a channel again with the
            // same id on a later onCreate does not add a second one.
            NotificationChannel mChannel = new NotificationChannel
                    ("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // initialize cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The map is replaced when it is missing or is the AudioCacheMap.EMPTY constant.
            // Otherwise the map made by the constructor is kept.
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attaching the status listener here is what makes status changes mark the cache dirty and
        // reach clients.
        cacheMap.statusListener = mapStatusListener;
        // register broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fennenix.colinde.craciun.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fennenix.colinde.craciun.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fennenix.colinde.craciun.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fennenix.colinde.craciun.FileDownloader.broadcast.ERROR");
            // Every filter in this method lists CATEGORY_DEFAULT, so intents that carry that
            // category, as all of this service's own broadcasts do, still match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // listen to save broadcasts
        if (saverReceiver == null) {
            // Fetch and register to local broadcasts
            IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fennenix.colinde.craciun.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fennenix.colinde.craciun.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight when the receiver is first registered, so startSaving
                // accepts any name.
                savingFilename = "";
            }
        }
        // listen to loader broadcasts
        if (loaderReceiver == null) {
            // Fetch and register to local broadcasts
            IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Receives AudioCacheUpdater replies about downloads that belonged to another cache file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fennenix.colinde.craciun.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fennenix.colinde.craciun.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is cleared, so no helper reply can arrive
        // after cacheMap becomes null.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The saver receiver is gone and savingFilename is reset before saveCurrent runs. The
            // final save is therefore not blocked by the same-name guard, and its reply is not
            // handled by this instance.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must happen before cacheMap is set to null, because startSaving does
        // nothing without a map.
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With no map, the getters fall back to empty results and the setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    // Writes the current map only when it is dirty and only under currentFilename. Because
    // startSaving ignores empty names, nothing is saved while no file is chosen.
    private void saveCurrent() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles one action per start request. START only ensures that the service is running.
        String action = intent.getAction();
        if (action.equals(Action.START)) {
            // nothing to do
        } else if (action.equals(Action.SAVE_CACHE)) {
            String filename = intent.getStringExtra(Extra.FILENAME);
            // A missing or empty FILENAME falls back to currentFilename. If both are empty, the
            // name stays empty and startSaving ignores the request.
            if (filename == null || filename.length() == 0) {
                // default file name
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // dirty?
            if (!intent.getBooleanExtra(Extra.ONLY_IF_CHANGED, false) || isDirty()) {
                saveCacheFile(filename);
            }
        } else if (action.equals(Action.LOAD_CACHE)) {
            String filename = intent.getStringExtra(Extra.FILENAME);
            if (filename == null || filename.length() == 0) {
                // With no name given, the current file is reloaded. startLoading drops the request
                // if that name is empty or already being loaded.
                filename = currentFilename;
            }

            startLoading(filename);
        } else if (action.equals(Action.SET_ITEM)) {

        } else if (action.equals(Action.DOWNLOAD)) {
            // The literal extra names here are the same strings as Extra.FROM_URI and
            // Extra.OVERWRITE and must stay equal to them.
            String fromUri = intent.getStringExtra("com.fennenix.colinde.craciun.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fennenix.colinde.craciun.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(Extra.AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(Extra.AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals(Action.DELETE)) {
            deleteCachedFile(intent.getStringExtra(Extra.FROM_URI));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver the start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    private boolean isDirty() {
        // Strict comparison, so equal timestamps count as clean.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. download() and the PROGRESS handler both change this same
        // builder, so a content text or progress value set by one stays in place until the other
        // changes it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCacheFile(String filename) {
        startSaving(filename, cacheMap);
    }

    // Requires a non-empty name, a map, and no save of the same name in flight. The map is
    // registered under the name before the saver starts, so lookupCache can reach it by name while
    // the save runs. On API 26 and later, a service started with startForegroundService must call
    // startForeground soon after it starts.
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            //save cached file
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra(Extra.FILENAME, filename);
            // Set before the saver starts; only a reply carrying this same name resets it.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // If no map is registered for the name, a fresh map is created, registered and filled by an
    // asynchronous load; the LOADED reply then calls this again and finds that registered map. If
    // a map is registered, it gets this service's listeners, may take in the old map's items, and
    // becomes current. The old map is not registered here; switchCache does that before calling
    // this.
    private void setCurrentFile(String newFilename, boolean mergeOld) {
        // lookup cache
        AudioCacheMap newCache = lookupCache(newFilename);
        // in cache?
        if (newCache == null) {
            // no, create new file
            cacheMap = new AudioCacheMap(mapListener);
            // Without the status listener, changes to the new map would not mark it dirty or reach
            // clients.
            cacheMap.statusListener = mapStatusListener;
            // register it
            registerCache(newFilename, cacheMap);
            // start loading
            startLoading(newFilename);
        } else {
            // yes, use it
            newCache.deleteListener = mapListener;
            // Listeners are attached again because onDestroy removes them from whichever map was
            // current.
            newCache.statusListener = this.mapStatusListener;
            // Merging is skipped when the registered map already is the current one, so a map is
            // never merged into itself.
            if (mergeOld && cacheMap != null && newCache != cacheMap) {
                // merge with the cache from the previous current file
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set only after the map has been chosen in either branch, so currentFilename and cacheMap
        // change together.
        currentFilename = newFilename;
    }

    // public API ------------------------------------------------------------------------------------

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        // Without a map every key counts as not cached.
        return false;
    }


    public final String getCachePath(String key) {
        // Returns an empty path, not null, when there is no map.
        return cacheMap != null ? cacheMap.getCachePath(key) : "";
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The ArraySet from the support library ignores duplicates, so a key added both by
            // download() and by a DOWNLOADING reply is held only once.
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Null-safe for both the set and the key, so a null key counts as not pending.
        return this.pendingDownloads != null &&
                key != null && this.pendingDownloads.contains(key);
    }

    // Does nothing for an empty name, or when a map exists and the name is already current. A
    // named current file is registered and saved before the switch so its changes persist. An
    // unnamed current map is instead merged into the target, but only when the target map is
    // already registered, since that is the only branch of setCurrentFile that merges.
    public final void switchCache(String newFilename) {
        if (newFilename.length() > 0) {
            boolean mergeFiles = false;
            if (cacheMap != null) {
                if (newFilename.equals(currentFilename)) {
                    // no change
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, cacheMap);
                    // save current file
                    saveCacheFile(currentFilename);
                } else {
                    mergeFiles = true;
                }
            }

            setCurrentFile(newFilename, mergeFiles);
        }
    }

    /**
     * Starts an asynchronous download with default options: no overwrite, no autoplay.
     */
    public final boolean enqueueDownload(String key) {
        // Returns download()'s result: true when the key is already pending, already on disk, or
        // newly requested; otherwise false.
        return download(key, false, false, null);
    }

    /**
     * Starts an asynchronous download that puts this service in the foreground.
     *
     * @param key       - file key
     * @param overwrite - re-download file, force overwrite
     * @param autoplay  - start playing when ready
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {

        // already in queue?
        if (isPending(key)) {
            // A pending key reports success without another request, notification or count
            // increment, which keeps activeDownloads at one per started download.
            return true;
        }
        // create notification
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // make sure the cache map is present
        if (cacheMap != null && key != null && key.length() > 0) {
            // check if already in cache (unless force-overwrite mode)
            if (!overwrite && cacheMap.isCached(key)) {
                // prevent from overwriting the file
                String filePath = cacheMap.getCachePath(key);
                // Reached only when the map says the key is cached and overwrite is off. If the
                // file really exists, the status becomes READY and ALREADY_IN_CACHE is broadcast
                // with the key and path. If the file is missing, the code falls through and
                // downloads it again.
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(Extra.FROM_URI, key)
                            .putExtra(Extra.TO_PATH, filePath));

                    return true;
                }
            }
            // download - check connection first
            if (NetworkState.isAvailable()) {
                // enqueue download
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // make sure the path is writeable
                new File(cacheMap.getDirectory()).mkdirs();
                // create temp
                String tempPath = cacheMap.getTempPath(key);
                // The cache directory was created just before this if it did not exist yet, and
                // the temp path is recorded on the item before the request is sent.
                cacheMap.setTempPath(key, tempPath);
                // start download
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                Intent intent = new Intent(this, FileDownloader.class);
                // The request carries currentFilename in AUDIO_CACHE_FILENAME.
                // FileDownloaderReceiver compares the value in each reply with currentFilename; if
                // they differ after a switch, the finished item is handed to AudioCacheUpdater for
                // that other file.
                intent.putExtra(Extra.FROM_URI, key)
                        .putExtra(Extra.TO_PATH, cacheMap.getCachePath(key))
                        .putExtra(Extra.ACCEPT_HEADER, "audio/*")
                        .putExtra(Extra.AUTOPLAY, autoplay)
                        .putExtra(Extra.AUDIO_CACHE_FILENAME, currentFilename)
                        .putExtra(Extra.TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(Extra.AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(Extra.OVERWRITE, false)
                        .putStringArrayListExtra(
                                Extra.UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                // Counted and put in the foreground only when a download really starts; the
                // downloader's or updater's reply brings the count back to zero.
                activeDownloads++;

                // The foreground notification uses the same id as the progress updates, so those
                // updates replace it, and stopForeground(true) removes it once the count reaches
                // zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Recorded after the request starts, so a repeated call for the same key returns
                // early at the pending check.
                addPendingDownload(key);
                return true;
            }
        }

        // False when there is no map, the key is null or empty, or NetworkState reports no
        // connection.
        return false;
    }

    // Requires a map, a non-empty key and an available network. Returns false for keys the map
    // does not consider cached. Returns true when a deletion was started, and also when the item
    // was cached but had an empty path or a missing file.
    public final boolean deleteCachedFile(final String key) {
        // make sure the cache map is present
        if (cacheMap != null && key != null && key.length() > 0 && NetworkState.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getCachePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // run the deletion on a background thread
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    // Runs when FileDeleteTask reports its result. cacheMap is
                                    // checked again because onDestroy may have set it to null
                                    // while the file was being deleted.
                                    @Override
                                    public final void onDeleteResult(boolean result) {
                                        if (result) {
                                            // set new status for the file
                                            if (cacheMap != null) {
                                                // After a successful delete, the item is marked as
                                                // not downloaded and returns to READY, and clients
                                                // get a DELETED broadcast with the key and path.
                                                cacheMap.setDownloaded(key, false);
                                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                            }

                                            // broadcast file deleted notification
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        // FileDeleteTask receives the path; this method returns true right away,
                        // before the result is known.
                        deleteTask.execute(path);

                        return true;
                    } else {
                        // file not found, reset status to READY
                        cacheMap.setDownloaded(key, false);
                        // The map is brought back in line with the disk when the file is already
                        // gone; no broadcast is sent in this case.
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                // not downloaded
                return true;
            }
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        // Without a map a placeholder item from CacheItem.empty() is returned instead of null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cacheMap != null && cacheMap.isTracked(key);

    }

    /**
     * @param filename - the name of the audio cache file to merge into the current cache and delete
     */
    public final void mergeAndDelete(String filename) {
        // Does nothing for an empty name, for a name recorded as not found in the
        // "AudioCacheService" preferences, or for the current file. Otherwise AudioCacheLoader is
        // asked to load the file with MERGE_AND_DELETE set, and the LOADED handler does the merge
        // and delete. loadingFilename is left untouched, so this load neither blocks startLoading
        // nor is blocked by it.
        if (filename.length() > 0) {

            boolean notFound = false;
            // look in shared prefs to find out if current file name has already failed
            if (filename.length() > 0) {
                SharedPreferences preferences =
                        this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // Flags are stored under "notfound_" followed by the file name, the same key
                    // that markNotFound writes.
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(Extra.FILENAME, filename);
                intent.putExtra("com.fennenix.colinde.craciun.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void startLoading(String filename) {
        // Skips empty names and a name whose load is already in flight. Package-private so that
        // the receivers and onStartCommand can call it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(Extra.FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // Loading the queued next file directly empties the queue, so the saver receiver does
            // not start it a second time.
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    // Only items in QUEUED or DOWNLOADING state get a CANCEL request, sent to FileDownloader with
    // the key, the time and the current file name. The map status changes only later, when
    // FileDownloaderReceiver gets a CANCELLED reply.
    public final void cancelDownload(String key) {
        // only queued or downloading files can be cancelled
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.fennenix.colinde.craciun.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);

                intent.putExtra(Extra.FROM_URI, key)
                        .putExtra(Extra.TIMESTAMP, System.currentTimeMillis())
                        .putExtra(Extra.AUDIO_CACHE_FILENAME, currentFilename);

                startService(intent);
            }
        }
    }

    // Every broadcast helper below uses LocalBroadcastManager, so only receivers in this process
    // get the intents.
    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Extra.FILENAME, filename));
    }

    // Used both for cancelled saves and for cancelled loads, so the FILENAME extra is all that
    // tells them apart.
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Extra.FILENAME, filename));
    }

    // Sends ERROR with an empty FILE and no ERROR_MESSAGE, so clients cannot tell which item or
    // file failed.
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Extra.FILE, ""));
    }

    // Uses the same ERROR action as broadcastError; clients can tell the two apart by whether
    // ERROR_MESSAGE is present and FILE is non-empty.
    final void broadcastErrorMessage(String key, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Extra.ERROR_MESSAGE, errorMessage)
                .putExtra(Extra.FILE, key));
    }

    // Carries the key in FROM_URI and the local path in TO_PATH; DELETED below has the same
    // layout.
    final void broadcastDownloaded(String uri, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Extra.FROM_URI, uri)
                .putExtra(Extra.TO_PATH, path));
    }

    final void broadcastDeleted(String uri, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Extra.FROM_URI, uri)
                .putExtra(Extra.TO_PATH, path));
    }

    // Returns null for an empty or null name and before anything has been registered.
    public static AudioCacheMap lookupCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    // A null map removes the entry, because ConcurrentHashMap rejects null values. An empty name
    // is ignored, and a new map for a name already present replaces the old one.
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Persists the flag in the private "AudioCacheService" preferences that mergeAndDelete reads.
    // apply writes to disk asynchronously, but the in-memory preferences show the new value at
    // once.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Actions accepted by onStartCommand; all of them share PREFIX.
    interface Action {
        // prefix
        String PREFIX = "com.fennenix.colinde.craciun.AudioCache.action.";
        // start the service
        String START = PREFIX + "START";
        // set a cached item
        String SET_ITEM = PREFIX + "SET_ITEM";
        // save the cache file
        String SAVE_CACHE = PREFIX + "SAVE_CACHE";
        // load the cache file
        String LOAD_CACHE = PREFIX + "LOAD_CACHE";
        // download item
        String DOWNLOAD = PREFIX + "DOWNLOAD";
        // delete item
        String DELETE = PREFIX + "DELETE";
    }

    // Extra keys shared with the helper services. Some code uses the same strings as literals
    // (FROM_URI, OVERWRITE), so any change to a value has to be made in both places.
    private interface Extra {
        // the key of a cached item
        String FROM_URI = "com.fennenix.colinde.craciun.extra.FROM_URI";
        // the local path of a cached item
        String TO_PATH = "com.fennenix.colinde.craciun.extra.TO_PATH";
        // audio cache file name extra
        String FILENAME = "com.fennenix.colinde.craciun.extra.FILENAME";

        /**
         * Holds the item key in STATUS_CHANGE and ERROR broadcasts; broadcastError sends it empty.
         */
        String FILE = "com.fennenix.colinde.craciun.extra.FILE";
        // cache item status
        String STATUS = "com.fennenix.colinde.craciun.extra.STATUS";
        // when true, the cache is saved only if it has changed since the last save
        String ONLY_IF_CHANGED = "com.fennenix.colinde.craciun.extra.ONLY_IF_CHANGED";
        // when true, the file should be played after it has been downloaded
        String AUTOPLAY = "com.fennenix.colinde.craciun.extra.AUTOPLAY";
        // overwrite existing file
        String OVERWRITE = "com.fennenix.colinde.craciun.extra.OVERWRITE";
        // AUTOPLAY_INTENT
        String AUTOPLAY_INTENT = "com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT";
        // error message
        String ERROR_MESSAGE = "com.fennenix.colinde.craciun.extra.ERROR_MESSAGE";
        // Accept header parameter
        String ACCEPT_HEADER = "com.fennenix.colinde.craciun.extra.ACCEPT_HEADER";
        // unacceptable mime types
        String UNACCEPTABLE_MIME_TYPES = "com.fennenix.colinde.craciun.extra.UNACCEPTABLE_MIME_TYPES";
        // audio cache file that the download belongs to
        String AUDIO_CACHE_FILENAME = "com.fennenix.colinde.craciun.extra.AUDIO_CACHE_FILENAME";
        // request time stamp
        String TIMESTAMP = "com.fennenix.colinde.craciun.extra.TIMESTAMP";
    }

    // Cache saver broadcast receiver ----------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only replies whose FILENAME equals savingFilename are handled; others are ignored. Each
         * of the three outcomes resets savingFilename, then starts any queued next load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennenix.colinde.craciun.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives. Example: a change at 150 and a reply at 200
                    // leave isDirty false until a change later than 200.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(Extra.FILENAME, filename));
                    // reset current saving file
                    savingFilename = "";
                    // load next file, if needed
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.fennenix.colinde.craciun.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported with broadcastCancelled and leaves lastSaveTime
                    // unchanged, so the cache stays dirty.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // load next file, if needed
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.fennenix.colinde.craciun.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The failed save is reported without a file name, and lastSaveTime is left
                    // unchanged, so a later saveCurrent tries again.
                    broadcastError();
                    savingFilename = "";
                    // load next file, if needed
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }

    }

    // Cache loader broadcast receiver ----------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles LOADED in two modes. With MERGE_AND_DELETE set, another file is folded into the
         * current cache. Otherwise only a load of the current file is taken.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // check filename
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.fennenix.colinde.craciun.extra.MERGE_AND_DELETE", false)) {
                        // get the loaded cache for this file
                        AudioCacheMap cache = filename.equals(currentFilename) ? null : lookupCache(filename);
                        if (cache != null) {
                            cache.deleteListener = mapListener;
                            cache.statusListener = mapStatusListener;
                            // Items of the current map are merged into the loaded one, which then
                            // becomes current.
                            if (cache != cacheMap && cacheMap != null) {
                                // merge the cached files from the current cache into the loaded cache
                                cache.mergeFrom(cacheMap);
                            }
                            // use merged cache
                            cacheMap = cache;
                            // register with the current filename
                            registerCache(currentFilename, cacheMap);
                            // the loaded file is no longer needed, so schedule a delete operation
                            File nextFile = AudioCacheService.this.getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete result is ignored.
                            final String nextPath = nextFile.getAbsolutePath();
                            if (nextFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleteResult(boolean result) {
                                                // the result is ignored
                                            }
                                        });
                                deleteTask.execute(nextPath);
                            }
                            // Keep in shared prefs that filename is no longer available
                            markNotFound(AudioCacheService.this, filename);
                            // remove from map
                            if (cacheMaps != null) {
                                // The merged file's map is dropped from the registry so
                                // lookupCache no longer returns it.
                                cacheMaps.remove(filename);
                            }
                            // make sure the last changed time is bigger than the last save time
                            lastChangeTime = System.currentTimeMillis();
                            // let client know that loading was successful
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // replace current cache
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        // make sure the last changed time is bigger than the last save time
                        lastChangeTime = System.currentTimeMillis();
                        // let client know that loading was successful
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // Only a cancelled load whose name matches loadingFilename is reported and
                    // reset.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // check filename
                String filename = intent.getStringExtra(Extra.FILENAME);
                // In merge mode the missing file is only recorded, so mergeAndDelete does not
                // request it again; clients get no broadcast.
                if (intent.getBooleanExtra("com.fennenix.colinde.craciun.extra.MERGE_AND_DELETE", false)) {
                    // mark filename as not found
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Errors from merge-mode loads are ignored. Other errors are reported only when
                // the name matches the load in flight.
                if (!intent.getBooleanExtra("com.fennenix.colinde.craciun.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    // Cache updater broadcast receiver -----------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads that
         * belong to another cache file. The key and path arrive in the KEY and PATH extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennenix.colinde.craciun.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // get URL
                String uri = intent.getStringExtra("com.fennenix.colinde.craciun.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // get path
                    String filePath = intent.getStringExtra("com.fennenix.colinde.craciun.extra.PATH");

                    // autoplay?
                    if (intent.getBooleanExtra(Extra.AUTOPLAY, false)) {
                        // The PendingIntent throws CanceledException if it has already been
                        // cancelled; in that case playback is skipped.
                        PendingIntent pi = intent.getParcelableExtra(Extra.AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no big deal
                            }
                        }
                    }

                    // If FileDownloaderReceiver already removed the key because the current map
                    // also tracks it, this reply takes the else branch and only broadcasts
                    // DOWNLOADED again.
                    if (isPending(uri)) {
                        // remove
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast notification
                        broadcastDownloaded(uri, filePath);

                        // decrement active downloads
                        activeDownloads--;
                        // Clamping keeps stray replies from pushing the count below zero; for
                        // example a count of 0 goes to -1 and is reset to 0. At zero the current
                        // cache is saved if dirty and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save current
                            saveCurrent();

                            // stop download notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, filePath);
                    }
                }
            } else if ("com.fennenix.colinde.craciun.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // get URL
                String uri = intent.getStringExtra("com.fennenix.colinde.craciun.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancelled and failed updates only do the pending and count bookkeeping;
                    // clients get no broadcast from these branches.
                    if (isPending(uri)) {
                        // remove
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save current
                            saveCurrent();

                            // stop download notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fennenix.colinde.craciun.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // get URL
                String uri = intent.getStringExtra("com.fennenix.colinde.craciun.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        // remove
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save current
                            saveCurrent();

                            // stop download notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // FileDownloader Broadcast Receiver -----------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * cacheMap is used without a null check. onCreate sets it before this receiver is
         * registered, and onDestroy clears it only after unregistering. Each branch acts when the
         * reply names the current cache file or the current map tracks the key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // validate current cache file
            String currentFilenameParameter = intent.getStringExtra(Extra.AUDIO_CACHE_FILENAME);
            boolean isCurrentCacheFile =
                    currentFilenameParameter != null && currentFilenameParameter.equals(currentFilename);

            // A key reported as downloading is added to pending even if download() did not count
            // it; when it finishes, the clamp at zero absorbs the extra decrement.
            if ("com.fennenix.colinde.craciun.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key = intent.getStringExtra(Extra.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.isTracked(key)) {
                        final String filePath = intent.getStringExtra(Extra.TO_PATH);
                        // change status
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // add to pending list
                        addPendingDownload(key);

                        // broadcast notification
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(Extra.FROM_URI, key)
                                .putExtra(Extra.TO_PATH, filePath));
                    }
                }
            }

            // A separate if rather than else-if, but the action strings differ, so at most one
            // branch runs.
            if ("com.fennenix.colinde.craciun.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // get URL
                final String key = intent.getStringExtra(Extra.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.isTracked(key)) {

                        // create file name
                        final String filePath = intent.getStringExtra(Extra.TO_PATH);

                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // autoplay?
                        if (intent.getBooleanExtra(Extra.AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(Extra.AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no big deal
                                }
                            }
                        }

                        // Read before the key is removed from pending; in the other order,
                        // isPending would always be false here. Replies for the current file
                        // decrement the count even when their key is not pending.
                        boolean decrementActiveDownloads =
                                isCurrentCacheFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast notification
                        broadcastDownloaded(key, filePath);
                        // decrement active downloads
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save current
                                saveCurrent();

                                // stop download notification
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also tracks the key, so both the current map
                    // and the other cache file get updated.
                    if (!isCurrentCacheFile) {
                        // the download belongs to another cache file
                        String filePath = intent.getStringExtra(Extra.TO_PATH);

                        if (currentFilenameParameter != null && !currentFilenameParameter.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {
                            // let the updater mark the item as downloaded in its cache file
                            Intent updateIntent = new Intent(
                                    "com.fennenix.colinde.craciun.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras passes AUTOPLAY and
                                // AUTOPLAY_INTENT on to the updater; the three extras that follow
                                // override the copied values.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(Extra.AUDIO_CACHE_FILENAME, currentFilenameParameter)
                                    .putExtra("com.fennenix.colinde.craciun.extra.KEY", key)
                                    .putExtra("com.fennenix.colinde.craciun.extra.PATH", filePath);

                            // On API 26 and later, AudioCacheUpdater must call startForeground
                            // soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.fennenix.colinde.craciun.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // get url
                String keyParameter = intent.getStringExtra(Extra.FROM_URI);
                if (keyParameter != null && keyParameter.length() > 0) {
                    // The notification text is the last segment of the path, taken after '/' or
                    // else after '\'. Example: "/data/cache/song.mp3" gives "song.mp3", and a path
                    // with neither separator is used whole.
                    if (isCurrentCacheFile || cacheMap.isTracked(keyParameter)) {
                        // get bytes
                        long downloadedBytes = intent.getLongExtra("com.fennenix.colinde.craciun.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.fennenix.colinde.craciun.extra.TOTAL_BYTES", 0);

                        String text = "";

                        String filePath = intent.getStringExtra(Extra.TO_PATH);

                        if (filePath != null) {

                            int iSlash = filePath.lastIndexOf('/');
                            if (iSlash < 0) {
                                iSlash = filePath.lastIndexOf('\\');
                            }
                            if (iSlash >= 0) {
                                text = filePath.substring(iSlash + 1);
                            } else {
                                text = filePath;
                            }
                        }
                        // create notification from builder
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(text)
                                        .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                        .build();
                        // show notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.fennenix.colinde.craciun.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get uri
                String uri = intent.getStringExtra(Extra.FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // The item is marked CANCELLED, then the count bookkeeping runs under the same
                    // rule as a completed download.
                    if (isCurrentCacheFile || cacheMap.isTracked(uri)) {
                        // mark as cancelled
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        // remove pending downloads
                        if (isCurrentCacheFile || isPending(uri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // deactivate
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save keyCache file
                                saveCurrent();
                                // stop download notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.fennenix.colinde.craciun.FileDownloader.broadcast.ERROR".equals(action)) {
                // get uri
                String uri = intent.getStringExtra(Extra.FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.isTracked(uri)) {
                        // mark as failed
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        // notify client of error ------------------------------------------------------------

                        String message = intent.getStringExtra(Extra.ERROR_MESSAGE);
                        // A non-empty downloader message goes in ERROR_MESSAGE, with the key in
                        // FILE, as broadcastErrorMessage sends it.
                        if (message != null && message.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.fennenix.colinde.craciun.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(Extra.ERROR_MESSAGE, message).putExtra(Extra.FILE, uri));
                        } else {
                            // Without a downloader message, the ERROR broadcast carries neither a
                            // key nor a text.
                            broadcastError();
                        }

                        // remove pending downloads
                        if (isCurrentCacheFile || isPending(uri)) {

                            // Failed downloads leave pending and lower the count just like
                            // cancelled ones, so the foreground ends once the last one finishes.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // deactivate
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save keyCache file
                                saveCurrent();
                                // stop download notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
