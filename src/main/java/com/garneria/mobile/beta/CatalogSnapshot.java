/*
 * Builds a complete snapshot of the public catalogue by fetching every page in order and checking
 * each one against a fixed response contract and against page 1's totals. Contract violations
 * throw IOException, while signs that the catalogue moved during the scan throw Changed, which
 * read retries once. Between requests, the callback and the thread's interrupt flag are checked,
 * so an obsolete refresh stops early. combine merges a snapshot's listings with the reference
 * products of an existing document, and retain salvages the listings of a completed result into
 * the current one.
 */
package com.garneria.mobile.beta;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogSnapshot {
    /**
     * Caps the summed UTF-8 size of the collected item JSON at 33,554,432 bytes.
     */
    static final int MAX_BYTES = 32 * 1024 * 1024;

    private static final class Changed extends IOException { Changed() { super("Catalogue changed during refresh"); } }

    private CatalogSnapshot() {}

    /**
     * Only Integer or Long values pass, so doubles and numeric strings are rejected; both bounds
     * are inclusive.
     */
    private static int integer(JSONObject source, String key, int minimum, int maximum) throws IOException {
        Object value = source.opt(key); if (!(value instanceof Integer || value instanceof Long)) throw new IOException("Invalid catalogue " + key);
        long number = ((Number) value).longValue(); if (number < minimum || number > maximum) throw new IOException("Invalid catalogue " + key);
        return (int) number;
    }

    private static void active(BooleanSupplier callback) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || !callback.getAsBoolean()) throw new InterruptedIOException("Obsolete catalogue refresh");
    }

    /**
     * At most two scans run: a second Changed propagates, other exceptions propagate at once, and
     * activity is rechecked before retrying.
     */
    static JSONObject read(NativeApi api, String language, BooleanSupplier callback) throws Exception {
        String lang = Routes.language(language);
        for (int attempt = 0; ; attempt++) {
            try {
                return scan(api, lang, callback);
            } catch (Changed changed) {
                if (attempt >= 1) throw changed;
                active(callback);
            }
        }
    }

    /**
     * pageCount starts at 1 so that page 1 is fetched first; its response then fixes the page
     * count for the rest of the loop.
     */
    private static JSONObject scan(NativeApi api, String lang, BooleanSupplier callback) throws Exception {
        JSONArray collected = new JSONArray(); Set<String> ids = new HashSet<>();
        int total = -1, pageCount = 1, pageSize = 0, bytes = 0;
        for (int page = 1; page <= pageCount; page++) {
            active(callback); JSONObject response = api.get("https://www.garneria.com/app-api/catalog.php?lang=" + lang + "&page=" + page, false); active(callback);
            if (integer(response, "schema",1,1)!=1 || !response.optString("query").isEmpty() || !response.optString("category").isEmpty() || !response.optString("sync").equals("shared_database")) throw new IOException("Invalid public catalogue contract"); int pageTotal=integer(response,"total",0,Integer.MAX_VALUE), numberOfPages=integer(response,"pages",1,1_000_000), size=integer(response,"page_size",1,100);
            // The page count must equal the ceiling of total over size, with a minimum of 1: 205
            // items at 100 per page gives 3, and 0 items gives 1. Long arithmetic keeps a total
            // near Integer.MAX_VALUE from overflowing.
            if (integer(response,"page",1,1_000_000)!=page) throw new IOException("Repeated catalogue page"); if (numberOfPages!=Math.max(1, (int) (((long) pageTotal + size - 1L)/size))) throw new IOException("Invalid catalogue page count");
            if (page==1){total=pageTotal; pageCount=numberOfPages; pageSize=size;} else if (total!=pageTotal || pageCount!=numberOfPages || pageSize!=size) throw new Changed();
            // Each page must hold exactly its share: for 205 items at 100 per page, page 3 expects
            // min(100, 205 - 200) = 5.
            JSONArray pageItems=response.optJSONArray("items"); int expected=Math.min(pageSize, Math.max(0,total-(page-1)*pageSize)); if(pageItems==null||pageItems.length()!=expected) throw new Changed();
            // A repeated listing id means pages shifted mid-scan and is treated as a change, not
            // as a contract error.
            for(int index=0; index<pageItems.length(); index++){JSONObject item=pageItems.optJSONObject(index); if(item==null)throw new IOException("Invalid catalogue item"); String id=item.optString("platform_listing"); if(!id.matches("[a-f0-9]{32}")||!item.optString("kind").equals("listing")||!item.optString("state").equals("published")||!Boolean.TRUE.equals(item.opt("public_available"))||!NativeApi.publicUrl(item.optString("url")))throw new IOException("Nonpublic catalogue item"); if(!ids.add(id))throw new Changed(); bytes+=item.toString().getBytes(StandardCharsets.UTF_8).length; if(bytes>MAX_BYTES)throw new IOException("Catalogue snapshot exceeds memory budget"); collected.put(item);}            
        }
        // The final count must equal the total from page 1.
        active(callback); if(collected.length()!=total) throw new Changed();
        return new JSONObject().put("schema",1).put("lang",lang).put("items",collected).put("total",total).put("pages",pageCount).put("complete",true).put("generated_at",Instant.now().toString());
    }

    /**
     * The references are deep-copied through a string round trip. products becomes the snapshot
     * items followed by the old "reference" entries, keeping the first entry for each URL; older
     * products of any other kind are dropped.
     */
    static JSONObject combine(JSONObject references, JSONObject snapshot) throws JSONException {
        JSONObject result=new JSONObject(references.toString()); JSONArray products=new JSONArray(); JSONArray items=snapshot.getJSONArray("items");
        for(int index=0; index<items.length(); index++)products.put(items.getJSONObject(index)); JSONArray older=references.optJSONArray("products"); Set<String> urls=new HashSet<>();
        for(int index=0; older!=null&&index<older.length(); index++){JSONObject item=older.optJSONObject(index); if(item!=null&&item.optString("kind").equals("reference")&&urls.add(item.optString("url")))products.put(item);}
        return result.put("products",products).put("catalog_complete",true).put("catalog_total",items.length()).put("catalog_checked_at",snapshot.getString("generated_at")).put("catalog_status",items.length()>0?"published_listings":"references_only");
    }

    /**
     * An incomplete result only marks a copy of current as incomplete. Otherwise the "listing"
     * products of that result are recombined with current's references under its check time.
     */
    static JSONObject retain(JSONObject current, JSONObject failedFresh) throws JSONException {
        if(!failedFresh.optBoolean("catalog_complete")) return new JSONObject(current.toString()).put("catalog_complete",false);
        JSONArray retained=new JSONArray(); JSONArray products=failedFresh.optJSONArray("products"); for(int index=0; products!=null&&index<products.length(); index++){JSONObject product=products.optJSONObject(index); if(product!=null&&product.optString("kind").equals("listing"))retained.put(product);} return combine(current, new JSONObject().put("items",retained).put("generated_at",failedFresh.optString("catalog_checked_at")));
    }
}
