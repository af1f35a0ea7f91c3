package com.fenredor.ktimer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.util.ArrayMap;

/**
 * Wrapper to support bitmap loading in a loader
 *
 */
public final class BitmapLoader extends AsyncTaskLoader {
    final static Object LOCK = new Object();
    /**
     * a list of resources to load
     */
    private ArrayMap<String, ResourceRequest> defaults;
    /**
     * results - list built
     */
    private ArrayMap<String, CachedBitmap> results;
    /**
     * pending set of records to load
     */
    private volatile ArrayMap<String, ResourceRequest> pending;

    /**
     * create an instance of this loader
     * @param context - android context for loading resources
     * @param requests - list of items to load
     */
    public BitmapLoader(final Context context, final ArrayMap<String, ResourceRequest> requests) {
        super(context);
        defaults = requests;
    }

    /**
     * takes the pending requests, merging them into the default list, and clears the pending list
     * @return the pending requests, or null if there were none
     */
    private ArrayMap<String, ResourceRequest> drainPending() {
        ArrayMap<String, ResourceRequest> request;
        // Pending requests are merged into defaults under LOCK, so a later build without new
        // requests reuses them.
        synchronized (LOCK) {
            request = pending;
            if (request != null) {
                for (int i = request.size() - 1; i >= 0; --i) {
                    String s = request.keyAt(i);
                    ResourceRequest r = request.valueAt(i);
                    defaults.put(s, r);
                }
            }
            // Cleared in every case, so each pending set is used for only one build.
            pending = null;
        }
        return request;
    }

    /**
     * try to add the resource request to the list of all items to load
     *
     * @param requests is the set of request to be added to
     * @param reqName  the name of the request
     * @param request  the resource request
     * @return null or new set of requests based on requests
     */
    public static ArrayMap<String, ResourceRequest> withRequest(ArrayMap<String, ResourceRequest> requests, String reqName, ResourceRequest request) {
        if (request != null) {
            if (requests == null) {
                requests = new ArrayMap<String, ResourceRequest>(1);
            }
            // A null request leaves requests unchanged, which may be null.
            requests.put(reqName, request);
        }
        return requests;
    }

    /**
     * cleanup the old result object
     * @param builds - the map of bitmaps, which should not be null.
     */
    private void releaseResults(ArrayMap<String, CachedBitmap> builds) {
        // do nothing for now

    }

    private void setPending(ArrayMap<String, ResourceRequest> requests){
        synchronized (LOCK) {
            pending = requests;
        }
    }

    /**
     * set the list of resource to load.
     * @param requests map of strings to ResourceRequest objects, where the string labels the request
     */
    public void setRequests(ArrayMap<String, ResourceRequest> requests) {
        setPending(requests);
        // Sets the pending requests before the call that follows, so the next build picks them up.
        onContentChanged();
    }

    /**
     * deliver the loaded bitmaps, carrying over entries of the previous results that are missing
     * @param results - list of bitmaps read and wrapped in CachedBitmap
     */
    public void deliverResults(ArrayMap<String, CachedBitmap> results) {
        ArrayMap<String, CachedBitmap> prevResults = this.results;
        // In the reset state the new results are released and nothing is kept.
        if (isReset()) {
            if (results != null) {
                releaseResults(results);
            }
            this.results = null;
        }else {
            if(prevResults != null){
                // Entries that exist only in the previous results are moved into the new map, so
                // keys not requested this time keep their bitmaps.
                copyMissing(results, prevResults);
            }
            this.results = results;
            if (isStarted()) {
                super.deliverResult(results);
            }
        }
        // The previous map is released after any entries have been moved out of it.
        if (prevResults != null) {
            releaseResults(prevResults);
        }
    }

    /**
     * loads list of resource requests into map of Bitmaps read and wrapped
     * @return the list of results
     */
    public ArrayMap<String, CachedBitmap> buildResults() {
        ArrayMap<String, ResourceRequest> tList;
        tList = drainPending();
        // With no pending requests, defaults is loaded again.
        if(tList == null)
            tList = this.defaults;
        ArrayMap<String, CachedBitmap> tResults = new ArrayMap<String, CachedBitmap>();
        final Resources res = getContext().getResources();
        ResourceRequest request;
        Bitmap map;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // load without density scaling
        int i, n;
        for (i = 0, n = tList.size(); i < n; ++i) {
            String key = tList.keyAt(i);
            request = tList.valueAt(i);
            BitmapDrawable tmp;
            // Kind 2 goes through the drawable and takes its bitmap. Kind 0 decodes without
            // density scaling, and any other kind uses default decoding.
            switch (request.kind) {
                case 2:
                    tmp = (BitmapDrawable)res.getDrawable(request.resId);
                    map = (tmp != null) ? tmp.getBitmap() : null;
                    break;

                default:
                    map = BitmapFactory.decodeResource(res, request.resId, (request.kind == 0) ? options : null);
                    break;
            }
            // A null bitmap is still stored under its key, paired with the tint.
            tResults.put(key, new CachedBitmap(map, request.tintColor));
        }
        return tResults;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (results != null) {
            deliverResults(results);
        }

        // A new build is started when there is no result yet, or when the condition checked here
        // holds.
        if (takeContentChanged() || (results == null)) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(final Object obj) {
        deliverResults((ArrayMap<String, BitmapLoader.CachedBitmap>)obj);
    }

    private static void copyMissing(final ArrayMap<String, CachedBitmap> buildTarget, final ArrayMap<String, CachedBitmap> buildObtained) {
        int i, s;
        for (i = 0, s = buildObtained.size(); i < s; ++i ) {
            String key = buildObtained.keyAt(i);
            if (!buildTarget.containsKey(key)) {
                CachedBitmap cached = buildObtained.get(key);
                if (cached != null) {
                    // The entry is set to null in the source map so the same bitmap is not owned
                    // by both maps.
                    buildObtained.setValueAt(i, null);
                    buildTarget.put(key, cached);
                }
            }
        }
    }

    @Override
    public Object loadInBackground() {
        return buildResults();
    }

    /**
     * wrapper to manage contents of bitmap loaded along with tintColor active for that bitmap
     */
    public static final class CachedBitmap {
        private final Integer tint;
        private final Bitmap bitmap;

        /**
         * constructor
         * @param bitmap - actual bitmap loaded
         * @param tint - tint color set for the bitmap
         */
        public CachedBitmap(final Bitmap bitmap, final Integer tint) {
            this.bitmap = bitmap;
            this.tint = tint;
        }

        /** get the selected bitmap */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /** get the tint color */
        public Integer getTint() {
            return tint;
        }

        public String toString() {
            return super.toString();
        }
    }

    /**
     * encapsulation of request for a resource (ie object to be loaded from file on reading bitmaps)
     */
    public static final class ResourceRequest {
        public final int resId;
        public final int kind;
        public Integer tintColor;

        /**
         * constructor
         * @param resId - android resource requested
         * @param kind - how to load the resource: 0 unscaled bitmap, 2 from drawable, otherwise default decoding
         * @param tint - color tint to be applied to image
         */
        public ResourceRequest(int resId, int kind, Integer tint) {
            this.resId = resId;
            this.kind = kind;
            this.tintColor = tint;
        }

        public String toString() {
            return super.toString();
        }
    }

    /**
     * utility to build a request set
     */
    public final static class ResourceBuilder {

        ArrayMap<String, ResourceRequest> requests;

        /** simple getter for the request Map */
        public ArrayMap<String, ResourceRequest> getRequests() {
            return requests;
        }

        /** simple setter for new request */
        public ResourceBuilder addResource(final String resName, final int resId, final int kind, final Integer tint) {
            if (requests == null) {
                requests = new ArrayMap<String, ResourceRequest>(6);
            }
            ResourceRequest request = new ResourceRequest(resId, kind, tint);
            requests.put(resName, request);
            return this;
        }
    }
}
