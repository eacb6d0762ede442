/*
 * Shows the text asset testing.txt in a TextView. onCreate sets the layout first so that
 * readAssetText can find the view, then reads the asset line by line. An IOException is printed
 * and leaves the view with the text from the layout.
 */
package com.evvovel.gatemate.ReadFile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.evvovel.gatemate.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReadText extends AppCompatActivity {
    /**
     * Reads with the default charset and ends every line, including the last, with a newline.
     */
    public void readAssetText() throws IOException {
        StringBuffer text = new StringBuffer();
        InputStream is = getResources().getAssets().open("testing.txt");

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = "";
        if (is != null) {


            while ((line = reader.readLine()) != null) {

                text.append(line).append("\n");
                Log.d("safajon", "ina tosh hast:" + line);

            }
        }
        is.close();
        TextView textView = findViewById(R.id.t);
        textView.setText(text.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_file_read);
        try {
            readAssetText();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
