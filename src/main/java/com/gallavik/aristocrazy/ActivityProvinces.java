/*
 * Shows a list of provinces read from the raw JSON resource that Config names. When a row is
 * tapped, that Province goes back to the caller as a serializable extra with RESULT_OK, and the
 * activity finishes.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.config.Config;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class ActivityProvinces extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String RESULT_PROVINCE = "RESULT_PROVINCE";

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        setupUi();
    }

    private void setupUi() {
        try {
            list = (ListView) findViewById(R.id.listView);
            // A failure to read or parse the JSON is rethrown unchecked, so it crashes onCreate
            // rather than showing an empty list.
            list.setAdapter(new JsonProvincesAdapter(getResources(), Config.provinces_file_id));
            list.setOnItemClickListener(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag was set in getView to the Province bound to this row.
        Province province = (Province) view.getTag();
        Intent i = new Intent();
        i.putExtra(RESULT_PROVINCE, province);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    class JsonProvincesAdapter extends BaseAdapter {

        List<Province> items;

        public JsonProvincesAdapter(Resources resources, int jsonResourceId) throws IOException {
            // Jackson parses the whole resource into a List of Province when the adapter is
            // constructed; the resource is read through the activity's getResources().
            items = new ObjectMapper().readValue(getResources().openRawResource(jsonResourceId), new TypeReference<List<Province>>() {});
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Province getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Province province = items.get(position);
            ViewGroup view;
            if(convertView == null) {
                view = (ViewGroup) View.inflate(ActivityProvinces.this, R.layout.generic_list_item, null);
            } else {
                view = (ViewGroup) convertView;
            }
            // The tag is set on every bind, including recycled rows, so it always matches the
            // current position; the row shows only the province code.
            view.setTag(province);
            ((TextView)view.findViewById(android.R.id.text1)).setText(province.code);
            return view;
        }
    }

    /**
     * Unknown JSON keys are ignored rather than failing the parse, and Serializable lets the
     * object travel as an intent extra.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Province implements Serializable {
        public String code;
        public int region_id;
    }
}
