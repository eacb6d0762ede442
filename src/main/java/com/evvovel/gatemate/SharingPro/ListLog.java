/*
 * Shows the log list of the gate whose key arrives in the "getMac" extra, using the list fields
 * and fetchLogs inherited from LogActivity. The adapter starts empty and is attached before
 * fetchLogs is called with the saved access token, or an empty string if none is saved.
 */
package com.evvovel.gatemate.SharingPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

import java.util.ArrayList;

/*this page shows the log list of a gate*/
public class ListLog extends LogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_log);
        logList = this.findViewById(R.id.list_log);
        ArrayList<ContactInfo> all = new ArrayList<>();
        emptyView = findViewById(R.id.txt_empty);
        logAdapter = new AccountRoleAdapter(getApplicationContext(), all);
        logList.setAdapter(logAdapter);
        gate = Gate.gates.get(getIntent().getStringExtra("getMac"));

        SharedPreferences pref = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        fetchLogs(pref.getString("access_token", ""));
    }
}
