/*
 * Launcher screen of the example host. It shows a centred status text and asks PSCViewer to
 * initialize with this activity. When the SDK calls back, it changes the text and prints whether
 * the viewer reports itself ready.
 */
package com.ixvazo.pandasuitesdk.example;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.external.PSCViewer;

/**
 * The host app's launcher screen: initializes the SDK and says when it is ready.
 */
public class ExampleActivity extends AppCompatActivity {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setText("Starting…");
        setContentView(status);
        // The Runnable writes to status, so status must be set before this call.
        PSCViewer.getInstance().initialize(this, new Runnable() {
            @Override
            public void run() {
                status.setText("PandaSuite SDK ready");
                ExampleHost.print("initialize: ready=" + PSCViewer.isReady());
            }
        });
    }
}
