// Stand-in for the zxing barcode capture screen built into the app, for this project's code to run. No camera:
// the user types the code, which comes back as the SCAN_RESULT extra (RESULT_OK), or RESULT_CANCELED.
// Started with the action com.google.zxing.client.android.SCAN; the PROMPT_MESSAGE extra is shown.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InternalCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        TextView prompt = new TextView(this);
        prompt.setText(getIntent().getStringExtra("PROMPT_MESSAGE"));
        box.addView(prompt);
        final EditText code = new EditText(this);
        code.setSingleLine(true);
        box.addView(code);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            String text = code.getText().toString().trim();
            if (text.isEmpty()) return;
            // Only SCAN_RESULT is set; the zxing capture screen also returns the barcode format as
            // SCAN_RESULT_FORMAT, which reads as null here.
            setResult(RESULT_OK, new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", text));
            finish();
        });
        box.addView(ok);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        box.addView(cancel);
        setContentView(box);
    }
}
