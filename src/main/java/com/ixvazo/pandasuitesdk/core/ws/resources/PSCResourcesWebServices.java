/*
 * Asks the JavaScript layer, through the given manager, for the resource URLs of a list of
 * publication ids, and turns the JSON it returns into a sorted set of file paths.
 * getRemoteResources serializes the ids, passes them to window.core.getAllResourceUrls, and hands
 * the reply to extractResourcesFromJSONString before calling the result callback. getJSONBody
 * wraps such a set under the key "zips" for a request body.
 */
package com.ixvazo.pandasuitesdk.core.ws.resources;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.external.PSCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class PSCResourcesWebServices extends PSCWebServices {

    public static class PSCGetRemoteResourcesCallback {

        public void onComplete(TreeSet<String> extractedResources) {}
        public void onError(Exception exception) {}

    }

    /**
     * Expects a JSON object whose values are arrays of objects, each holding a "data" string;
     * returns null when the text cannot be parsed. The TreeSet sorts the paths and drops
     * duplicates. Example: "a/b-extract/" becomes "a/b.zip", and "a/c-ipad.mp4" is left out.
     */
    public static TreeSet<String> extractResourcesFromJSONString(String jsonString) {
        TreeSet<String> resources = null;

        HashMap<String, Object> resourcesByObject = PSCObjectMapperUtil.readValue(jsonString, HashMap.class);
        if (resourcesByObject != null) {
            resources = new TreeSet<>();
            for (Map.Entry<String, Object> entry : resourcesByObject.entrySet()) {
                ArrayList<LinkedHashMap> infos = (ArrayList<LinkedHashMap>) entry.getValue();
                for (LinkedHashMap info : infos) {
                    String data = (String) info.get("data");
                    if (data.endsWith("-extract/")) {
                        resources.add(data.replace("-extract/", ".zip"));
                    } else if (data.endsWith("-multi/")) {
                        // A "-multi/" entry expands to one ".png" per index: with size 3 and a
                        // composition of "%02d", "x-multi/" yields "x-multi/00.png",
                        // "x-multi/01.png" and "x-multi/02.png".
                        LinkedHashMap metadata = (LinkedHashMap) info.get("metadata");
                        int size = ((Number) metadata.get("size")).intValue();
                        for (int i = 0; i < size; i++) {
                            resources.add(data +
                                    String.format(Locale.ENGLISH, (String) metadata.get("composition"), i) +
                                    ".png");
                        }
                    } else if (!data.endsWith("-ipad.mp4")) {
                        // iPad-specific videos are skipped
                        resources.add(data);
                    }
                }
            }
        }

        return resources;
    }

    public static String getJSONBody(TreeSet<String> extractedArchives) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("zips", extractedArchives);
        return PSCObjectMapperUtil.writeValueAsString(hashMap);
    }

    /**
     * If the ids cannot be serialized, onError is called and the JavaScript is never run.
     * onComplete may receive null when the reply is not a readable JSON object.
     */
    public static void getRemoteResources(IPSCManager manager, ArrayList<String> publicationIds, final PSCGetRemoteResourcesCallback resultCallback) {
        PSCException pscException = new PSCException();
        String json = PSCObjectMapperUtil.writeValueAsString(publicationIds, pscException);
        if (pscException.getType() == PSCException.PSCExceptionType.GeneratingJSON) {
            if (resultCallback != null) resultCallback.onError(pscException.getException());
        } else {
            manager.callJavascript("window.core.getAllResourceUrls(" + json + ")", new PSCManager.PSCManagerJavascriptCallback() {

                @Override
                public void onComplete(String returnValue) {
                    if (resultCallback != null) {
                        TreeSet<String> extractedResources = extractResourcesFromJSONString(returnValue);
                        resultCallback.onComplete(extractedResources);
                    }
                }

            });
        }
    }

}
