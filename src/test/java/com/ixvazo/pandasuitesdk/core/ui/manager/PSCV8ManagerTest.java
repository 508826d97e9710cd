/*
 * Starts the core through PSCV8Manager on a small project description with two worlds and two
 * modules. It checks the metrics delivered to the initialized callback and that a script's value
 * comes back through callJavascript. PSCTestHost.start runs first. Both results arrive on
 * callbacks, so each is captured into a one-element array and polled with waitFor. The returned
 * resource list is passed to PSCResourcesWebServices, whose rules map module entries to files, and
 * clear ends the manager.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import static org.junit.Assert.assertEquals;

import com.ixvazo.pandasuitesdk.core.ws.resources.PSCResourcesWebServices;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCV8ManagerTest {
    /**
     * Project metadata as one JSON string. Folder p is 100 by 200 and worlds w1 and w2 have no
     * objects. Module m1 holds a plain image, a fonts-extract folder, a two-frame sequence whose
     * composition f%d names its frames, and an mp4. Module m2 holds a single image.
     */
    private static final String METADATA = "[{\"folders\":[{\"_id\":\"p\",\"data\":{\"width\":100,\"height\":200}}],"
            + "\"worlds\":[{\"id\":\"w1\",\"objects\":[]},{\"id\":\"w2\",\"objects\":[]}],"
            + "\"modules\":[{\"id\":\"m1\",\"resources\":[{\"data\":\"p/a.png\"},{\"data\":\"p/fonts-extract/\"},"
            + "{\"data\":\"p/seq-multi/\",\"metadata\":{\"size\":2,\"composition\":\"f%d\"}},{\"data\":\"p/v-ipad.mp4\"}]},"
            + "{\"id\":\"m2\",\"resources\":[{\"data\":\"p/b.png\"}]}]}]";

    @Test
    public void coreStartsThroughTheBridgeAndAnswersScripts() {
        PSCTestHost.start();
        final HashMap[] metrics = {null};
        final IPSCManager manager = new PSCV8Manager("p", METADATA, new PSCManager.PSCManagerInitializedCallback() {
            @Override
            public void onCompleted(HashMap parameters) {
                metrics[0] = parameters;
            }
        });
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return metrics[0] != null;
            }
        });
        // viewFolderIds lists the worlds in their metadata order, and worldIds maps w2 to a
        // one-element list holding w2 itself.
        assertEquals(Arrays.asList("w1", "w2"), metrics[0].get("viewFolderIds"));
        assertEquals(Arrays.asList("w2"), ((HashMap) metrics[0].get("worldIds")).get("w2"));

        // a script that does not parse is only logged: the next one still runs
        manager.callJavascript("window.core.(", null);

        // a script's value comes back through callJavascript; the resource rules turn it into files
        final String[] answer = {null};
        manager.callJavascript("window.core.getAllResourceUrls(['m1'])", new PSCManager.PSCManagerJavascriptCallback() {
            @Override
            public void onComplete(String value) {
                answer[0] = value;
            }
        });
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        TreeSet<String> resources = PSCResourcesWebServices.extractResourcesFromJSONString(answer[0]);
        // Traced from METADATA: a.png stays as it is and fonts-extract/ becomes fonts.zip.
        // seq-multi, with size 2 and composition f%d, expands to f0.png and f1.png, while
        // v-ipad.mp4 yields no entry. b.png is absent because only m1 was asked for.
        assertEquals(new TreeSet<>(Arrays.asList("p/a.png", "p/fonts.zip", "p/seq-multi/f0.png", "p/seq-multi/f1.png")), resources);
        manager.clear();
    }
}
